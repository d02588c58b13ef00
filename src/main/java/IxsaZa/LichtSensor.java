/*
 * Light-level sensor. When its address is on this CPU, it restores preset, mode, speed mode,
 * power, target and direction from the backup table. It switches its first output using a
 * hysteresis band of Globals.HysLux around mPrevTarget.
 */
package IxsaZa;

import Constants.Actions;
import Constants.LogNr;
import Constants.LuxStrings;
import Constants.Sensors;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

public class LichtSensor extends Sensor{

	public LichtSensor(byte cen,String dname,short dnbr,byte type) {
		super();
		name = dname;
		adr = new TTAddress(cen,TTDevs.SENSOR,dnbr);
		mType = type;
		mActPreset = Actions.TEMPDAG;
		mPower = true;
		if (adr.centrale == TDSMain.cu.cpu){
			byte[] temp = (byte[])TDSMain.cu.mBackUp.get(adr);
			if (temp != null){
				// The record is used only when its first byte is one of the light sensor kinds. A
				// stored power byte of 0 turns power off.
				if ((temp[0] == Sensors.DARK) || (temp[0] == Sensors.DIM) || (temp[0] == Sensors.SUN)) {
					mActPreset = temp[1];
					mMode = temp[2];
					mSpeedMode = temp[3];
					if (temp[4] == 0) mPower = false;								
					// Bytes 5 and 6 make up the target with the high byte first; for example 1 and
					// 44 give 300.
					mORTarget = (short)(UByte.ByteToShort(temp[5]) * 256 + UByte.ByteToShort(temp[6]));
					mDirection = temp[7];
				}
			} else {
				TDSMain.cu.log.Log(LogNr.Warning,"No backup found for lightsensor: " + name);
			}
		}
	}

	/**
	 * delta is not used. A value of MAX_SENS or more gives an error text, a value above MAX_LIGHT
	 * gives "error ", and a negative value gives "fault ". Otherwise niv indexes luxStr.
	 */
	public String getLvlString(int niv,boolean delta){
		synchronized (this){
			 if (niv >= Sensors.MAX_SENS) return ErrorString(niv) + " ";
			else if (niv > Sensors.MAX_LIGHT) return "error ";
			else if (niv < 0) return "fault ";
			else return LuxStrings.luxStr[niv];
		}
	}

	protected boolean CheckOutput(){
		// Returns false without outputs; otherwise true. Only element 0 of mHeat is ever switched.
		if (mHeat.size() == 0) return false;
		byte oorzaak = 0;
		synchronized (this){
			getTarget();
			// switch the output with hysteresis around the previous target
			if (mPower){
				if (niveau > Sensors.MAX_LIGHT) { // Beyond range STOP
					TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + ((TTFncSet)mHeat.get(0)).mOutp.adr.GetLogString());
					((TTFncSet)mHeat.get(0)).Activate(SetCommands.Off);
				} else if (niveau < mPrevTarget - Globals.HysLux) {
					TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + ((TTFncSet)mHeat.get(0)).mOutp.adr.GetLogString());
					((TTFncSet)mHeat.get(0)).Activate(0xFF);
				} else if (niveau >= mPrevTarget + Globals.HysLux) {
					TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + ((TTFncSet)mHeat.get(0)).mOutp.adr.GetLogString());
					((TTFncSet)mHeat.get(0)).Activate(SetCommands.Off);
				}
			}
		}	
		return true;
	}
	public int getSensMax(){
		return 200;
	}
}
