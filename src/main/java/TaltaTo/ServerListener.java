/*
 * Event listener contract that is handed a GuiConnection whenever a connection is made.
 */
package TaltaTo;

import java.util.EventListener;

public interface ServerListener extends EventListener {
    public void ConnectionMade(GuiConnection gc);
}
