/*
 * VochtSensor is a humidity sensor of type 2. For a sensor on this cpu, the constructor restores
 * its settings from the backup record. getLvlString formats a reading as a right-aligned
 * percentage or an error text. CheckOutput switches the first set in mHeat on or off with
 * hysteresis around mPrevTarget, and only while mPower is set.
 */
package IxsaZa;

import Constants.Actions;
import Constants.LogNr;
import Constants.Sensors;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

/**
 * Humidity sensor class
 */
public class VochtSensor extends Sensor {

    /**
    * Constructor for a humidity sensor, restoring its settings from the backup
    * @param cen The centrale of the sensor
    * @param dname The name of the sensor
    * @param dnbr The number of the sensor
    */
    public VochtSensor(byte cen, String dname, short dnbr) {
        name = dname;
        adr = new TTAddress(cen, TTDevs.SENSOR, dnbr);
        mType = 2;
        mActPreset = Actions.TEMPDAG;
        mPower = true;

        // Sensors of other centrales keep the defaults and are never read from backup.
        if (adr.centrale == TDSMain.cu.cpu) { // not for a receiver on the client
            byte[] temp = TDSMain.cu.mBackUp.get(adr);
            if (temp != null) {
                // The record is used only when byte 0 equals mType; otherwise the defaults stand.
                // Bytes 1 to 7 hold the preset, mode, speed mode, power (0 means off), the target
                // as high then low byte, and the direction. Converted bytes 1 and 44 give a target
                // of 1 * 256 + 44 = 300.
                if (temp[0] == mType) {
                    mActPreset = temp[1];
                    mMode = temp[2];
                    mSpeedMode = temp[3];
                    if (temp[4] == 0) {
                        mPower = false;
                    }
                    mORTarget = (short) (UByte.ByteToShort(temp[5]) * 256 + UByte.ByteToShort(
                            temp[6]));
                    mDirection = temp[7];
                }
            } else {
                TDSMain.cu.log.Log(LogNr.Warning, "No backup found for vochtsensor: " + name);
            }
        }
    }

    public String getLvlString(int value, boolean delta) {
        synchronized (this) {
            // Values at or above MAX_SENS get the error text plus a space; values above MAX_HUM
            // get "error ". Others are right-aligned to 6 characters, e.g. 45 gives "   45%".
            if (value >= Sensors.MAX_SENS) {
                return ErrorString(value) + " ";
            }
            if (value > Sensors.MAX_HUM) {
                return "error ";
            }

            String lvl = value + "%";
            while (lvl.length() < 6) {
                lvl = " " + lvl;
            }
            return lvl;
        }
    }

    /**
     * Returns false only when there is no output set. A reading above MAX_HUM switches the output
     * off. Otherwise it switches on below target minus HysHum and off at or above target plus
     * HysHum. With target 50 and HysHum 5, a reading of 44 switches on, 55 switches off and 50
     * changes nothing.
     */
    protected boolean CheckOutput() {
        if (mHeat.size() == 0) {
            return false;
        }
        getTarget();
        if (mPower) {
            if (niveau > Sensors.MAX_HUM) {
                TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + ((TTFncSet) mHeat.get(0)).mOutp.adr.GetLogString());
                ((TTFncSet) mHeat.get(0)).Activate((byte) 0);
            } else if (niveau < mPrevTarget - Globals.HysHum) {
                TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + ((TTFncSet) mHeat.get(0)).mOutp.adr.GetLogString());
                ((TTFncSet) mHeat.get(0)).Activate(0xFF);
            } else if (niveau >= mPrevTarget + Globals.HysHum) {
                TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + ((TTFncSet) mHeat.get(0)).mOutp.adr.GetLogString());
                ((TTFncSet) mHeat.get(0)).Activate((byte) 0);
            }
        }
        return true;
    }

    public int getSensMax() {
        return Sensors.MAX_HUM;
    }
}
