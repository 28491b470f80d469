/*
 * Sends one UDP datagram from local port 15002 on a background AsyncTask and waits up to three
 * seconds for one reply, reporting the result to the caller's Handler: message what 1 carries the
 * reply buffer, what 2 signals a timeout or failure. The shared MainActivity.isExchanging flag
 * stops exchanges from overlapping.
 */
package colin.orisec.orisecctl;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class UdpSender {

    final static Handler handler = new Handler();
    private AsyncTask<Void, Void, Void> task;
    private String host;
    private int port;
    private byte[] data;


    /**
     * Formats the first len bytes as bracketed upper-case hex pairs, so {0x0A, (byte)0xFF} gives
     * "[0A][FF]"; len must not exceed data.length.
     */
    String hexDump(byte[] data, int len) {
        String dataStr = "";
        for(int cnt = 0; cnt < len; cnt++){
            dataStr += String.format("[%02X]", data[cnt]);
        }
        return dataStr;
    }
    // true from a send until its exchange has ended, including the time before its task starts
    boolean busy() {
        return (task != null) && (task.getStatus() != AsyncTask.Status.FINISHED);
    }

    @SuppressLint("NewApi")
    public void send(final Handler handler, String mhost, int mport, byte[] udpdata, final int datalen){

        // The task sends its own copy of the first datalen bytes, so later changes to udpdata do
        // not alter it; a datalen beyond the array pads with zeros.
        this.data = Arrays.copyOf(udpdata, datalen);
        this.host = mhost;
        this.port = mport;

        task = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                InetAddress serverAddr;
                DatagramSocket socket = null;

                try {
                    // MainActivity.isExchanging allows one exchange at a time; a send made while
                    // another is running is dropped, not queued.
                    if(MainActivity.isExchanging) {
                        System.out.println("ALREADY RUNNING");
                        return null;
                    } else {
                        MainActivity.isExchanging = true;
                    }
                    serverAddr = InetAddress.getByName(host);
                    // Binds the fixed local port 15002; if it is taken the constructor throws and
                    // the exchange is reported as what 2.
                    socket = new DatagramSocket(15002);

                    DatagramPacket packet = new DatagramPacket
                            (data, datalen, serverAddr, port);
                    String message = "About to send:\u00A0"  + host + ":"+ port + " - " + hexDump(packet.getData(),packet.getLength());
                    System.out.println(message);
                    socket.send(packet);
                    System.out.println("Sent");

                    // Set after sending since it only limits the receive below.
                    socket.setSoTimeout(3000);
                    byte[] replyData = new byte[4096];
                    DatagramPacket replyPacket = new DatagramPacket(replyData, replyData.length);

                    try {
                        socket.receive(replyPacket);
                        String received = "rcvd\u00A0from\u00A0"  + replyPacket.getAddress() + ", " + replyPacket.getPort() + ":\u00A0"
                                + hexDump(replyPacket.getData(), replyPacket.getLength());
                        System.out.println(received);
                        // The whole 4096-byte buffer is passed, not trimmed to the reply length,
                        // so bytes past getLength() are zeros.
                        handler.obtainMessage(1, replyPacket.getData()).sendToTarget();
                    } catch (SocketTimeoutException expt) {
                        // has timeout period elapsed ?
                        System.out.println("Timeout reached!!! " + expt);
                        // The buffer sent on timeout holds no reply data.
                        handler.obtainMessage(2, replyPacket.getData()).sendToTarget();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // No reply can come: without a socket this exchange ends here, and the
                    // handler counts the failure as a try that got no reply.
                    if (socket == null) MainActivity.isExchanging = false;
                    // Unlike the timeout case, no object is attached here.
                    handler.obtainMessage(2).sendToTarget();
                } finally {
                    // With a socket the flag is cleared here on every path after the bind; an
                    // early busy return leaves socket null and so leaves the running exchange's
                    // flag set.
                    if(socket !=null) {
                        MainActivity.isExchanging = false;
                        socket.close();
                        System.out.println("Socket closed");
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        };

        if ( android.os.Build.VERSION.SDK_INT >= 11){
            // THREAD_POOL_EXECUTOR lets the task run beside other AsyncTasks instead of queueing
            // on the serial default, and needs API 11.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            task.execute();
        }

    }
}
