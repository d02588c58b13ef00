/*
 * Drives a bus audio source and tracks which AudZone objects are using it. Every command goes out
 * as an AudioFunction message whose data is {-1, 128+mParam-1, command}. When the last zone is
 * removed and the source is not zone-controlled, a stop is sent and the text lines are cleared.
 * Incoming source info fills two display lines. A change to either line refreshes every zone in
 * use.
 */
package IxsaZa;

import Constants.Audio;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import VelleTec.BusCommands;

import java.util.Vector;

public class AudSource extends TTDevice {
  public byte mParam;
  public boolean mZoneControlled=false;
  /**
   * Zones currently listening to this source. Duplicates are kept out by AddZone.
   */
  Vector ZonesInUse=new Vector();
  String Line1="";
  String Line2="";
  
  boolean mTimed=true;
  
  public AudSource(byte cen, String dname, short dnbr, byte param, boolean cont) {
    name=dname;
    adr=new TTAddress(cen,TTDevs.AUDSOURCE,dnbr);
    mParam=param;
    mError=0;
    toestand=-1; //enkel alles uitzetten bij opstart!
    mZoneControlled=cont;
  }
  
  public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
    // Only the switch-on style commands send act to the source. Any other command sends nothing
    // but still returns true.
    switch(cmd) {
      case SetCommands.Toggle :
      case SetCommands.Start :
      case SetCommands.TimedOn :
      case SetCommands.MotionOn :
      case SetCommands.On :
        // The middle byte wraps as a byte: mParam 1 gives 128, stored as -128.
        SendMsg(BusCommands.AudioFunction, (byte)0, new byte[]{-1,(byte)(128+mParam-1),act});
        break;
    }
    return true;
  }

  
  public void ControlSource(byte Cmd, AudZone zone) {
    SendMsg(BusCommands.AudioFunction, (byte)0, new byte[]{-1,(byte)(128+mParam-1),Cmd});
    AddZone(zone);
  }
  
  public void AddZone(AudZone zone) {
    if (!ZonesInUse.contains(zone)) { 
      ZonesInUse.addElement(zone);
    }
  }
  
  public void RemoveZone(AudZone zone) {
    if (ZonesInUse.contains(zone)) {
      ZonesInUse.remove(zone);
    }
    // The check runs even if the zone was not registered, so a stop can be sent on any removal.
    CheckSource();
  }
  
  public void CheckSource() {
    if ((ZonesInUse.isEmpty()) && (!mZoneControlled)) {
      SendMsg(BusCommands.AudioFunction, (byte)0, new byte[]{-1,(byte)(128+mParam-1),Audio.SRC_STOP});
      Line1="";
      Line2="";
    }
  }

  public void SetSourceInfo(byte[] msgdata) { //0 is destaddr, 1 is lijnnmr, rest is text

    try {
      // Data shorter than two bytes throws here, and the outer catch prints the trace. The text is
      // decoded with the platform default charset.
      byte[] strdata=new byte[msgdata.length-2];
      System.arraycopy(msgdata,2,strdata,0,msgdata.length-2);
      String lijn1=Line1;
      String lijn2=Line2;
      
      if (msgdata[1]==1) {
        // Line 1
        lijn1=new String(strdata);
      } else if (msgdata[1]==2) {
        // Line 2
        lijn2=new String(strdata);
      }   
      // A line number other than 1 or 2 leaves both lines unchanged, so no zone is updated.
      if ((!lijn1.equals(Line1)) || (!lijn2.equals(Line2))) {
          Line1=lijn1;
          Line2=lijn2;
          for (int i=0; i<ZonesInUse.size(); i++) {
            // Each zone is updated in its own try, so one failing zone does not stop the rest.
            try {
              ((AudZone)ZonesInUse.get(i)).UpdateParents((short)-1); //andere zones die evt. van deze bron iets ook krijgen.
            } catch (Exception e) {
              TDSMain.cu.log.Log(LogNr.Warning,"Error while updating source info");
            }
          }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }    
  }
  
  public String getLine(int Linenr) {
    if (Linenr==1) {
      return Line1;
    } else if (Linenr==2) {
      return Line2;
    } else {
      return "??";
    }
  }
}
