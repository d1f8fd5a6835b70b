package unnamed;

import javax.microedition.lcdui.Displayable;

class ClearScreenTask implements Runnable {
  private final StartupTask owner;

  ClearScreenTask(StartupTask owner) {
    this.owner = owner;
  }

  public void run() {
    // Calls openMainMenu with null on the object StartupTask.getOwner returns.
    StartupTask.getOwner(owner).openMainMenu((Displayable) null);
  }
}
