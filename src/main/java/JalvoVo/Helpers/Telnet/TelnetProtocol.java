/*
 * Runs a telnet client on TCP port 23. The constructor connects and starts a thread that polls the
 * socket every 100 ms, records each chunk as raw text and hands it to receive. receive strips high
 * characters, passes the text to each registered TelnetListener and reports a lost connection when
 * one of three ending phrases appears. sendCommand clears the recorded text first, so
 * getUnprocessedData returns what arrived since the last command.
 */
package JalvoVo.Helpers.Telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.EventObject;
import java.util.Vector;

public class TelnetProtocol{

    private final static boolean DEBUG = false;

    private final static String BYE = "bye\n";
    /**
     * Tracks how much of "bye\n" is still unsent across send calls: send("b") leaves "ye\n", and a
     * following send("x") resets it to the full word.
     */
    private String byeRemaining = BYE;

    private Vector telnet_listener = new Vector();
    private Socket socket ;
    private InputStream in;
    private java.io.OutputStream out ;
    private boolean echo=false;
    private String response=new String();
    /**
     * Starts true and is set false once the reader thread runs; only a read failure sets it back,
     * which ends the thread.
     */
    private boolean shutdown=true;
    /**
     * A StringBuffer, because the reader thread appends to it while the caller's thread reads and
     * clears it.
     */
    private StringBuffer unprocessedData = new StringBuffer();

    public TelnetProtocol(final String host) {
        try{

            socket = new Socket(host, 23);
            in=socket.getInputStream();
            out=socket.getOutputStream();

            Thread t=new Thread(new Runnable(){

                @Override
                public void run() {
                    int n;
                    byte []buff=new byte[1024];
                    shutdown=false;
                    while(!shutdown){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }

                        try {
                            // Checking available first keeps read from blocking, so the loop
                            // returns to its shutdown test every 100 ms.
                            if(in.available()>0){
                                n = in.read(buff);
                                // Stored before filtering, so getUnprocessedData still contains
                                // the high characters.
                                unprocessedData.append(new String(buff,0,n));
                                receive(buff, n);
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            shutdown=true;
                        }
                    }// end while
                }
            });
            t.start();

        } catch (UnknownHostException ex) {
            ex.printStackTrace();

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public void disconnect() throws IOException {
        socket.close();
    }

    public boolean isConnected(){
        if(socket==null) return false;
        return socket.isConnected();
    }

    public void receive(byte buffer[],int n){
        String s=new String(buffer,0,n);

        String s2=new String();
        for(int i=0;i<s.length();i++){
            // A character above 0x80 is dropped along with the two after it: "A", a high
            // character, "B", "C", "D" yields "AD".
            if(s.charAt(i)<=0x80){
                s2+=s.charAt(i);
            } else {
                i=i+2;
            }
        }

        // echo keeps its initial false, so listeners always receive false.
        for(int i=0;i<telnet_listener.size();i++){
            ((TelnetListener)telnet_listener.get(i)).GetResponse(s2,echo);
        }


        boolean lost=false;

        if( s2.indexOf("Connection Terminated")>=0 )
            lost=true;

        if( s2.indexOf("Connection to host lost")>=0 )
            lost=true;

        if (s2.indexOf("FTP server stopped")>=0)
            lost=true;

        // Listeners get the text first and the lost-connection event afterwards.
        if (lost) {
            if (telnet_listener != null) {
                for(int i=0;i<telnet_listener.size();i++) 
                    ((TelnetListener)telnet_listener.get(i)).connectionLost( new EventObject( this ) );
            }
        }    }

    public void sendCommand(String s)
    {
        resetUnprocessedData();
        // Clearing before the write makes the buffer hold only output that follows this command.
        send(s+"\r\n");
    }


    public void send(String s) {
        if (s != null) {
            response = s;
        }
        try {
            out.write(s.getBytes());
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

     
     // filter out BYE commands
        if (byeRemaining.indexOf(s) == 0) {
        	
        	// chop off the characters already sent from "bye"
        	byeRemaining = byeRemaining.substring(s.length());
        }
        else {
        	// reset to bye command running
        	byeRemaining = BYE;
        	}

        // clear response after each command is sent
        response = new String();
    }

    public void addTelnetListener(TelnetListener e) {
        int i;
        // Duplicates are found by identity, so a listener added twice is called once.
        for(i=0;i<telnet_listener.size();i++)
        if(telnet_listener.get(i)==e)return;
        telnet_listener.add(e);
    }

    public String getUnprocessedData() {
        String output = unprocessedData.toString();
        // The text is also printed to standard output, and the buffer is kept until the next
        // sendCommand.
        System.out.println(output);
        return output;
    }

    private void resetUnprocessedData() {
        unprocessedData.setLength(0);
    }
}
