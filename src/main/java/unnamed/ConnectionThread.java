/*
 * Runs a one-shot socket reachability probe on a background thread. startConnect chooses which
 * probe to run and starts a thread only if none is running. run clears that field when it ends, so
 * the next call can start another thread. The lobby probe stores its result in GameNetwork.mode
 * and then handles the action queued through setPendingAction: it opens lobby page 109 with a
 * control or a text input form. The local probe sets bits in MessageSender.portCheckFlags.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ConnectionThread implements Runnable {
 private Thread connectionThread;
 private boolean isLobbyConnection;
 private byte pendingActionType;
 
 public final void startConnect(boolean isLobby) {
   this.isLobbyConnection = isLobby;
   if (connectionThread == null) {
     connectionThread = new Thread(this);
     connectionThread.start();
   }
 }
 
 public final void run() {
   try {
     if (isLobbyConnection) {
       // Check whether the account server can be reached
       SocketConnection conn = null;
       try {
         String lobbyUrl = "socket://" + GameNetwork.serverHost("account.service.example") + ":5911";
         // Mode 3 is Connector.READ_WRITE, with timeouts requested. A non-IOException from open
         // skips both mode assignments, so mode keeps its old value. The finally block still runs,
         // and the outer catch clears the thread field.
         if ((conn = (SocketConnection) Connector.open(lobbyUrl, 3, true)) != null) {
           GameNetwork.mode = 1;
         }
       } catch (IOException socketExc) {
         GameNetwork.mode = 0;
       } finally {
         try {
           GameMain.setNetworkWait(false, false);
           GameWorld.selectedIndex = 1;
           BaseScreen lobbyPage = ScreenManager.getInstance().findByPage(109);

           // Pending actions 1, 2 and 4 attach controls 3, 10 and 12 to page 109; action 3 opens a
           // text input form over it instead. Any exception in this block skips closing the socket
           // and resetting the pending action.
           if (pendingActionType == 1) {
             if (lobbyPage != null) {
               lobbyPage.attachControl(3);
             }
             DialogHost.getInstance().showPage(lobbyPage);
           } else if (pendingActionType == 2) {
             if (lobbyPage != null) {
               lobbyPage.attachControl(10);
               DialogHost.getInstance().showPage(lobbyPage);
             }
           } else if (pendingActionType == 3) {
             String title  = UiUtil.loadClientString(0, 0);
             String msg    = UiUtil.loadClientString(1, 0);
             String action = UiUtil.loadClientString(4, 0);
             TextInputForm.showWithLimits(
                 title, msg, action,
                 13, 10, 10, 4,
                 65536, 65536,
                 "", "", "",
                 lobbyPage, (byte) 0);
           } else if (pendingActionType == 4) {
             if (lobbyPage != null) {
               lobbyPage.attachControl(12);
             }
             DialogHost.getInstance().showPage(lobbyPage);
           }
           if (conn != null) {
             conn.close();
           }
           pendingActionType = 0;
         } catch (Exception ignored) {
         }
       }
     } else {
       // Check whether a local port can be reached
       SocketConnection conn = null;
       try {
         String localUrl = "socket://127.0.0.1:135";
         if ((conn = (SocketConnection) Connector.open(localUrl, 3, true)) != null) {
           // The bits accumulate across runs, so both can end up set.
           MessageSender.portCheckFlags |= 2; // port reachable
         }
       } catch (IOException socketExc) {
         MessageSender.portCheckFlags |= 1; // port unreachable
       } finally {
         try {
           if (conn != null) {
             conn.close();
           }
         } catch (Exception ignored) {
         }
       }
     }
     // Cleared on every exit path, so startConnect can start a new thread.
     connectionThread = null;
   } catch (Exception e) {
     connectionThread = null;
   }
 }
 
 public final void setPendingAction(byte action) {
   this.pendingActionType = action;
 }
}
