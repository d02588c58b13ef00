package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Interface;

import VelleTec.BusCommands;

/**
 * OLED display whose page index selects a block of eight buttons on the first parent interface.
 * Page 4 is the message page.
 */
public class Oled extends LCD {

	public int[] mImgSums;
	public short[] mImgNumbers;
	public int[] mPageSums = new int[8];
	public int mTextSum;
	public int mTotalSum;
	
	public Oled() {
		mError = 0;
	}
	
	public Oled(byte cen, String dname, short dnbr) {
		name = dname;
		adr = new TTAddress(cen, TTDevs.LCD, dnbr);
		mError = 0;
		mMenuStruct = new OLEDMENU(this); 

	}

	public void Initialize() {
	}

	protected void UpdateLCD(boolean beep) {
		boolean UpdateSens=true; 
		boolean UpdateAud=true; 
		
		if(mPageNr == 4) {
			//message page: buzzer and all lines of the active message
			if((mActDev != null) && (mActDev instanceof Message)) {
				if(beep)
					SendMsg(BusCommands.DispData, (byte)0);		//zet buzzer aan
				//alle regels idt mActDev opvragen
				for(byte i = 1; i <= ((Message)mActDev).LineCount(); i++)
					SendMsg(BusCommands.DispData, i);
			}
		} else {
			//push sens & aud messages
			Interface intf = parents.size() > 0 ? (Interface)parents.get(0) : null;
			if(intf != null) {
				// Page N covers buttons N*8 to N*8+7, e.g. page 2 covers buttons 16 to 23.
				int startbtn = mPageNr*8;
				for(int i=startbtn; i<startbtn+8; i++) {
					Button btn1 = (Button)intf.mButtons.get(new Byte((byte)i));
					// Only buttons whose short-press function targets this display push sensor or
					// audio data.
					if((btn1 == null) || (btn1.mKort == null) || (btn1.mKort.mOutp != this))
						continue;
					if(Actions.isSensorAction(btn1.mKort.mAct)) {
						//same sensor can be tied to many buttons but only push once
						if(UpdateSens && mActSens != null) {
							UpdateSens = false;
							SendMsg(BusCommands.DispReport, (byte)28, true);
							SendMsg(BusCommands.DispReport, (byte)20, true);
						}
					} else if(Actions.isAudioAction(btn1.mKort.mAct)) {
						//same audio can be tied to many buttons but only push once
						if(UpdateAud && mActAud != null) {
							UpdateAud = false;
							SendMsg(BusCommands.DispReport, (byte)31, true);
							SendMsg(BusCommands.DispReport, (byte)36, true);
						}
					}
				}
			}
		}
	}
	
	public void ChildChanged() {
		if((mActDev != null) && (mActDev instanceof Message)) {
			//turn on message: goto page 5 and send buzzer setting & all lines
			SetPage((byte)4, false);
			UpdateAll(true, false);
		} else {
			// Both branches push the current page's buttons, so with a sensor and an audio set
			// they are queued twice.
			if(mActSens != null)
				UpdateParents(GenCons.UPDATE_STATE);
			if(mActAud != null)
				UpdateParents(GenCons.UPDATE_STATE);

			UpdateAll(true, false);
		}
	}
	
	/**
	 * Pushes the buttons of the current page of the first parent interface to the update queue
	 **/
	public void UpdateParents(short Set) {
		int startbtn = mPageNr*8;
		if((parents.size() > 0)) {
			Interface intf = (Interface)parents.get(0);
			if(intf != null) {
				for(int i=startbtn; i<startbtn+8; i++) {
					Button btn1 = (Button)intf.mButtons.get(new Byte((byte)i));
					if(btn1 != null)
						TDSMain.cu.updateQueue.pushDirect(btn1);
				}
			}
		}
	}

}
