/*
 * Declares a busy query and a setter for progress measured against a length.
 */
package unnamed;

public interface Playable {
    public boolean isBusy();
    
    public void setProgress(int progress, int length);
}
