/*
 * Runs a menu shown on an LCD. Do takes key actions and moves a cursor or changes state, and
 * getLine draws the rows for the current state. The pair mMenuState and mActiveSelection holds all
 * of the navigation. What mActiveSelection means depends on the state: a menu constant in the main
 * menu, a list index in the sensor list, an item code for one sensor, or a regime number from 0 to
 * 4. Action 1 steps one way, action 2 steps the other way, and 3 or 11 selects. Each change pushes
 * this object onto TDSUpdateQueue so that its rows can be drawn again.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import VelleTec.TDSUpdateQueue;

public class LCDMENU extends TTDevice {
	public final static byte MENU_MAIN = 1;
	public final static byte MENU_SENSLIST = 2;
	public final static byte MENU_SENSOR = 3;
	public final static byte MENU_REGIME = 4;
	public final static byte MENU_TIME = 5;
	public final static byte MENU_QUIT = 6;
	public final static byte MENU_SENSLVL = 7;

	/**
	 * Marker character put in front of the row that has the cursor; in MENU_SENSLVL a space
	 * replaces it.
	 */
	private char links = 0x7F;
	private String strTemp = "SENSORS";
	private String strReg = "REGIMES";
	private String strTime = "CLOCKS";
	private String strQuit = "QUIT";

private 	String strAUTO = "AUTOMATIC";
	private String strWORK =  "WORKDAY";
	private String strWKND =  "WEEKEND";
	private String strSIMU =  "SIMULATION";
	private String strNONE =  "NONE";
	private String strBack = "BACK";
	private String strDag = "DAY";
	private String strStandby = "STANDBY";
	private String strNacht = "NIGHT";

	public byte mMenuState;
	/**
	 * In MENU_MAIN this is 2, 4 or 6 (sensors, regimes, quit). In MENU_SENSLIST it is a list
	 * index, where mSensList.size() stands for the BACK row. In MENU_SENSOR and MENU_SENSLVL it is
	 * 26, 25, 93 or 104. In MENU_REGIME it is 0 to 4.
	 */
	private int mActiveSelection;
	private LCD mLcd;
	/**
	 * Stays 0 if CalcFirstSensIndex finds no controlled sensor, so an empty list starts on BACK.
	 */
	private int mFirstSensIndex = 0;
	/**
	 * Sensor opened from the list; it is set on entering MENU_SENSOR and cleared when BACK is
	 * chosen.
	 */
	private Sensor mSensor;

	public LCDMENU(LCD lcd) {
		mLcd = lcd;
		mMenuState = MENU_MAIN;
		mActiveSelection = 2; // points to main options, sensors
		mError = 0;
		toestand = -1;
		name = "LCD menu";
		adr = new TTAddress(TDSMain.cu.cpu,TTDevs.LCD,(short)0);
	}

	/**
	 * Must run before the sensor list is opened, because both selection and rendering compare
	 * against this index; when no sensor is controlled the earlier value is kept.
	 */
	public void CalcFirstSensIndex(){
		// calculate first controlled sensor of the sensor list
		for (int i = 0; i < mLcd.mSensList.size(); i++){
			if (((Sensor)mLcd.mSensList.get(i)).IsGestuurd()){
				mFirstSensIndex = i;
				break;
			}
		}
	}

	/**
	 * Only action is used. Action 1 and action 2 move the cursor in opposite directions, or in
	 * MENU_SENSLVL change the sensor level. Actions 3 and 11 select. The method always returns
	 * true.
	 */
	public boolean Do(int reaction, byte action, byte level, byte nachts, byte[] data){
		byte tempms = mMenuState;
		int tempas = mActiveSelection;
		switch (action) {
		case 1:
			switch (mMenuState){
			case MENU_MAIN:
				switch (mActiveSelection){
				case MENU_SENSLIST:
					mActiveSelection = MENU_QUIT;
					break;
				case MENU_REGIME:
					mActiveSelection = MENU_SENSLIST;
					break;
				case MENU_QUIT:
					mActiveSelection = MENU_REGIME;
					break;
				default:
					break;
				}
				break;
			case MENU_SENSLIST:
				// Moves back, skipping sensors that are not controlled. At index 0 it jumps to
				// BACK (size) and leaves the loop without testing, so BACK is never indexed.
				do {
					if (mActiveSelection <= 0) {
						mActiveSelection = mLcd.mSensList.size();
						break;
					}else mActiveSelection--;
				} while (!((Sensor)mLcd.mSensList.get(mActiveSelection)).IsGestuurd());

				break;
			// Types 1, 6 and 101 have a standby item. For them action 1 cycles 26→104→25→93→26;
			// for other types it cycles 26→104→25→26.
			case MENU_SENSOR: // scroll 
				switch (mActiveSelection) {
				case 25:
					switch (mSensor.mType){
					case 1: 
					case 6:
					case 101:
						mActiveSelection = 93;
						break;
					default: 
						mActiveSelection = 26;
					}
					break;
				case 26:
					mActiveSelection = 104;
					break;
				case 93:
					mActiveSelection = 26;
					break;
				case 104:
					mActiveSelection = 25;
					break;
				}
				break;
			case MENU_REGIME:
				switch (mActiveSelection) {
				case 0:
					mActiveSelection = 4;
					break;
				case 1:
					mActiveSelection = 0;
					break;
				case 2:
					mActiveSelection = 1;
					break;
				case 3:
					mActiveSelection = 2;
					break;
				case 4:
					mActiveSelection = 3;
				}
				break;
			// Hands level -1 to the sensor for the chosen item, and action 2 hands level 0. The
			// codes 71, 72 and 73 follow the item codes 26, 25 and 93.
			case MENU_SENSLVL:
				switch (mActiveSelection){
				case 26:{
					mSensor.Do(0xFF, (byte) 71, (byte) -1, (byte) 0, null);
				}
				break;
				case 25:{
					mSensor.Do(0xFF, (byte) 72, (byte) -1, (byte) 0, null);
				}
				break;
				case 93:{
					mSensor.Do(0xFF, (byte) 73, (byte) -1, (byte) 0, null);
				}
				}
				break;
			}
			break;
		case 2:
			switch (mMenuState){
			case MENU_MAIN:
				switch (mActiveSelection){
				case MENU_SENSLIST:
					mActiveSelection = MENU_REGIME;
					break;
				case MENU_REGIME:
					mActiveSelection = MENU_QUIT;
					break;
				case MENU_QUIT:
					mActiveSelection = MENU_SENSLIST;
					break;
				default:
					break;
				}
				break;
			case MENU_SENSLIST:
				// Moves forward, up to and including BACK (size). From BACK it wraps to 0 and goes
				// on skipping sensors that are not controlled.
				do {
					if (mActiveSelection < mLcd.mSensList.size()){
						mActiveSelection++;
					} else {
						mActiveSelection = 0;
					}
				}while ((mActiveSelection != mLcd.mSensList.size()) && (!((Sensor)mLcd.mSensList.get(mActiveSelection)).IsGestuurd()));
				break;
			case MENU_SENSOR: // scroll 
				switch (mActiveSelection) {
				case 25:
					mActiveSelection = 104;
					break;	
				case 26:
					switch (mSensor.mType){
					case 1: 
					case 6: 
					case 101:
						mActiveSelection = 93;
						break;
					default: 
						mActiveSelection = 25;
						break;
					}
					break;
				case 93:
					mActiveSelection = 25;
					break;
				case 104:
					mActiveSelection = 26;
					break;
				}
				break;
			case MENU_REGIME:
				switch (mActiveSelection) {
				case 0:
					mActiveSelection = 1;
					break;
				case 1:
					mActiveSelection = 2;
					break;
				case 2:
					mActiveSelection = 3;
					break;
				case 3:
					mActiveSelection = 4;
					break;
				case 4:
					mActiveSelection = 0;
					break;
				}
				break;
			case MENU_SENSLVL:
				switch (mActiveSelection){
				case 26:{
					mSensor.Do(0xFF, (byte) 71, (byte) 0, (byte) 0, null);
				}
				break;
				case 25:{
					mSensor.Do(0xFF, (byte) 72, (byte) 0, (byte) 0, null);
				}
				break;
				case 93:{
					mSensor.Do(0xFF, (byte) 73, (byte) 0, (byte) 0, null);
				}
				}
				break;
			}

			break;
		case 3:
		case 11:
			switch (mMenuState){
			case MENU_MAIN:
				switch (mActiveSelection){
				case MENU_SENSLIST:
					mMenuState = MENU_SENSLIST;
					// Starts the list on the first controlled sensor, not on index 0.
					mActiveSelection = mFirstSensIndex;
					break;
				case MENU_REGIME:
					mMenuState = MENU_REGIME;
					mActiveSelection = TDSMain.cu.mClock.mActReg;
					break;
				case MENU_QUIT:
					mLcd.HideMenuStruct();
					break;
				}
				break;
			case MENU_SENSLIST: // Selection sensors
				// The BACK row returns to the main menu with the cursor on sensors (2).
				if (mActiveSelection == mLcd.mSensList.size()){// back
					mMenuState = MENU_MAIN;
					mActiveSelection = 2;
				}else {
					mSensor = (Sensor)mLcd.mSensList.get(mActiveSelection);
					mMenuState = MENU_SENSOR;
					mActiveSelection = 26;
				}
				break;
			case MENU_SENSOR: // selected sensor and presets or back
				// 104 is BACK. It restores the list cursor to this sensor's position, or 0 if the
				// sensor is no longer in the list.
				if (mActiveSelection == 104){
					mMenuState = MENU_SENSLIST;
					mActiveSelection = mLcd.mSensList.indexOf(mSensor);
					mSensor = null;
					if (mActiveSelection == -1) mActiveSelection = 0;
				} else {
					mMenuState = MENU_SENSLVL;
				}
				break;
			case MENU_REGIME: // Regime
				// The regime number 0 to 4 is passed as the clock's action, and the menu returns
				// to main with the cursor on REGIMES (4).
				TDSMain.cu.mClock.Do(0xFF,(byte)mActiveSelection,(byte)-1,(byte) 0, null);
				mActiveSelection = 4;
				mMenuState = MENU_MAIN;
				break;
			case MENU_SENSLVL: // display level increase / decrease
				mMenuState = MENU_SENSOR;// to sensor
				break;
			}
			break;
		}
		// MENU_SENSLVL always reports, because a level change leaves state and selection
		// unchanged.
		if ((tempas != mActiveSelection) || (tempms != mMenuState) || (mMenuState == MENU_SENSLVL)) UpdateParents(GenCons.UPDATE_STATE);
		return true;
	}

	public void Reset(){ // Startup
		mMenuState = MENU_MAIN;
		mActiveSelection = 2;
	}

	/**
	 * x is the row: 1 and 2 give the two visible menu rows, padded to 16 characters. In
	 * MENU_SENSLVL, 15 gives one unpadded character. Any other x gives 16 spaces. The two rows act
	 * as a window of which the cursor row is either the top or the bottom.
	 */
	public String getLine(int x){
		String text = "";
		if (x == 1) {
			switch (mMenuState){
			case MENU_MAIN:
				switch (mActiveSelection){
				case MENU_SENSLIST: text = links + strTemp;
				break;
				case MENU_REGIME: text = " " + strTemp;
				break;
				case MENU_QUIT: text = " " + strReg;
				break;
				}
				break;
			case MENU_SENSLIST: {
				if (mLcd.mSensList.size() == 0){
					text = links + strBack;
				}else {
					// The first sensor goes on the top row with the cursor. Otherwise the top row
					// shows the previous controlled sensor and the cursor sits on row 2.
					if (mActiveSelection == mFirstSensIndex){
						text = links + ((Sensor)mLcd.mSensList.get(mActiveSelection)).name;
					}else { // not first
						// The scan stops at index 0 without testing it, so index 0 is shown even
						// if it is not controlled.
						int index = mActiveSelection - 1;
						while ((index > 0) && (!((Sensor)mLcd.mSensList.get(index)).IsGestuurd())){
							index--;
						}
						text = " " + ((Sensor)mLcd.mSensList.get(index)).name + " ";
					}
				}
			}
			break;
			case MENU_SENSOR: 
			case MENU_SENSLVL:{
				// The labels go in a 9-character field with one space after it, so level text
				// starts at column 10; for example "DAY" after the marker is padded to 9
				// characters.
				char tl = links;
				if (mMenuState == MENU_SENSLVL) tl = 0x20;
				switch (mActiveSelection){
				case 26: 
					text = tl + strDag;  
					text = GetString(text,9) + " ";
					text = text + (mSensor.getLvlString(mSensor.mDay));
					break;
				case 25:
					switch (mSensor.mType){
					case 1:
					case 101:
					case 6:
						text = " " + strStandby;
						text = GetString(text,9) + " ";
						text = text + (mSensor.getLvlString(mSensor.mStandby,true));
						break;
					default: 
						text = " " + strDag;
						text = GetString(text,9) + " ";
						text = text + (mSensor.getLvlString(mSensor.mDay));
						break;
					}
					break;
				case 93: 
					text = " " + strDag;
					text = GetString(text,9) + " ";
					text = text + (mSensor.getLvlString(mSensor.mDay));
					break; 
				case 104:
					text = " " + strNacht;
					text = GetString(text,9) + " ";
					text = text + (mSensor.getLvlString(mSensor.mNight));
					break;
				} 
				break;
			}
			case MENU_REGIME:{
				switch (mActiveSelection) {
				case 0: 
					text = links + strAUTO;
					break;
				case 1:
					text = " " + strAUTO + " ";
					break;
				case 2:
					text = " " + strWORK + " ";
					break;
				case 3:
					text = " " + strWKND + " ";
					break;
				case 4: 
					text = " " + strSIMU + " ";
					break;
				}
				break;
			}
			}
		} else if (x == 2) {
			switch (mMenuState){
			case MENU_MAIN:
				switch (mActiveSelection){
				case MENU_SENSLIST: text = " " + strReg;
				break;
				case MENU_REGIME: text = links + strReg;
				break;
				case MENU_QUIT: text = links + strQuit;
				}
				break;
			case MENU_SENSLIST:{
				if (mLcd.mSensList.size() > 0){
					if (mActiveSelection == mFirstSensIndex){
						int index = mActiveSelection + 1;
						while ((index != mLcd.mSensList.size()) && (!((Sensor)mLcd.mSensList.get(index)).IsGestuurd())){
							index++;
						}
						if (index == mLcd.mSensList.size()){
							text = " " + strBack;
						} else text = " " + ((Sensor)mLcd.mSensList.get(index)).name;
					} else {
						// not first
						if (mActiveSelection == mLcd.mSensList.size()) text = links + strBack;
						else {
							text = links + ((Sensor)mLcd.mSensList.get(mActiveSelection)).name;
						}
					}
				}
			}
			break;
			case MENU_SENSOR: 
			case MENU_SENSLVL:{ 
				char tl = links;
				if (mMenuState == MENU_SENSLVL) tl = ' ';
				switch (mActiveSelection){
				case 25:
					text = tl + strNacht; 
					text = GetString(text,9) + " ";
					text = text + (mSensor.getLvlString(mSensor.mNight));
					break;
				case 26:
					switch (mSensor.mType){
					case 1:
					case 101:
					case 6:
						text = " " + strStandby;
						text = GetString(text,9) + " ";
						text = text + (mSensor.getLvlString(mSensor.mStandby,true));
						break;
					default: 
						text = " " + strNacht;
						text = GetString(text,9) + " ";
						text = text + (mSensor.getLvlString(mSensor.mNight));
						break;
					}
					break;
				case 93: 
					text = tl + strStandby;
					text = GetString(text,9) + " ";
					text = text + (mSensor.getLvlString(mSensor.mStandby,true));
					break; 
				case 104:
					text = tl + strBack;
					break; 
				} 
				break;
			}
			case MENU_REGIME:{
				switch (mActiveSelection) {
				case 0: text = " " + strWORK + " ";
				break;
				case 1: text = links + strWORK;
				break;
				case 2: text = links + strWKND;
				break;
				case 3: text = links + strSIMU;
				break;
				case 4: text = links + strNONE;
				break;
				}
				break;
			}
			}
		} else if ((x == 15) && (mMenuState == MENU_SENSLVL)){
			char c = 0;
			if (mActiveSelection == 26){
				c = (char)0x8F;
			} else c = (char)0xCF;
			text = text + c;
			if (c != 0) return text;
		}
		while (text.length() < 16) text = text + " ";
		return text;

	}

	/**
	 * Pads txt with spaces up to lengte. A longer string is cut to its first lengte-1 characters.
	 */
	private String GetString(String txt,int lengte){
		if (txt.length() > lengte) return txt.substring(0,lengte-1);
		while (txt.length() < lengte) txt = txt + " ";
		return txt;
	}

	/**
	 * Set is ignored; every update is pushed the same way.
	 */
	public void UpdateParents(short Set){ // Called when Level/Limits update, or when activeselection / menustate update
		TDSUpdateQueue.push(this);
	}
}
