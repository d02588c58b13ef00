/*
 * Entry point: builds the shared TDSCentrale in cu, starts it, then repeats Initialize and Run
 * forever, beeping before and after Initialize unless PCDebug; any exception ends the loop after
 * printing its trace.
 */
package Main;

//
//	DoIP main class
//

public class TDSMain{
	
	public static TDSCentrale cu;
	
	public static void main(String args[]){

		System.out.println("DoIP starting up...");
		cu=new TDSCentrale();
		cu.StartUp();
		
		try{
		
			while(true){
				if(!cu.PCDebug){
					cu.mIOCommands.Beep(100);
				}
				cu.Initialize();
				if(!cu.PCDebug){
					cu.mIOCommands.Beep(100);
				}
				cu.Run();
	
				// by exiting Run(), we'll initialize again
	
			}
		}catch(Exception e){
			System.out.println(System.currentTimeMillis()+" Exception in DoIP");
			e.printStackTrace(System.out);
			System.out.println("DoIP shutting down...");
		}
	}
}
