/*
 * An on-screen button of an OLED interface. After the base class handles a child change, it
 * reports its bound output to the display, but only when the button sits on the page that the
 * first parent interface's LCD is showing.
 */
package IxsaZa;

import ZendaTor.Interface;

import VelleTec.BusCommands;

public class OledButton extends FbButton {
	
	public OledButton(byte cen, String dname, short dnbr, boolean key, boolean rem, boolean bis, boolean inv) {
		super(cen, dname, dnbr, key, rem, bis, inv);
		toestand = 3;
	}
    
	public void ChildChanged() {
		super.ChildChanged();
		synchronized(this) {
			byte tempstate = 0;
			byte error = 0;
			// mKort is used when it is set; otherwise mLang is used.
			TTFncSet BtnFnc = mKort;
			if(BtnFnc == null) BtnFnc = mLang;
			if((BtnFnc != null) && !(BtnFnc.mOutp instanceof LCD)) {
				Interface oledint = (Interface)parents.get(0);
				// Each page holds eight buttons keyed by byte index, so page 2 covers keys 16 to
				// 23.
				int startbtn = oledint.mLcd.mPageNr*8;
				for(int i=startbtn; i<startbtn+8; i++) {
					Button btn1 = (Button)oledint.mButtons.get(new Byte((byte)i));
					if(btn1 == this) {
						//send message to pushbutton
						if((BtnFnc.mOutp instanceof Clock) && (BtnFnc.mAct == Clock.RG_CUST)) {
							SendMsg(BusCommands.DispReport, BtnFnc.mOutp, (byte)(1));		//knop, mode normal, blinken
						} else
							SendMsg(BusCommands.DispReport, BtnFnc.mOutp, (byte)(0));		//knop, mode normal, niet blinken
					}
				}
			}
		}
	}
	
}
