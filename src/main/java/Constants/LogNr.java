/*
 * Log level codes 0 to 5; Info (4) sits above Critical (3), so the numbers do not rank severity.
 */
package Constants;

public interface LogNr 
{
	public final static int Debug  =  0;
	public final static int Warning=  1;
	public final static int Error  =  2;
	public final static int Critical = 3;
	public final static int Info     = 4;
	public final static int TDS    =  5;
}
