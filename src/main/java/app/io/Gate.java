/*
 * Threads wait up to delay milliseconds in waitFor; signal wakes every waiting thread early, and a
 * delay of 0 waits until signalled.
 */
package app.io;

final public class Gate {

    public Gate(int open) {
        // the argument is not used
    }

    public synchronized final void waitFor(int delay) {
        try {
            this.wait(delay);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public synchronized final void signal() {
        this.notifyAll();
    }
}
