/*
 * Holds one card's id, name, reader, input, centrale and bus values as public fields filled in by
 * the constructor.
 */
package IxsaZa;

public class Card {
    public int mID;
    public byte mReader, mInput;
    public byte mCentrale, mBus;
    public String mName;
    
    //Constructor
    public Card(int id, byte reader, byte cen, byte bus, byte input, String name) {
        this.mID = id;
        this.mReader = reader;
        this.mCentrale = cen;
        this.mBus = bus;
        this.mInput = input;
        this.mName = name;
    }
}
