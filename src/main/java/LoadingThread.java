/**
 * Runs one step of a loading screen off the UI thread. The constructor prepares four loading
 * images once into GameCanvas static fields, and any failure is swallowed, which leaves them null.
 * run repaints, then either pauses, submits the last saved score, or does neither, depending on
 * the step. It then clears GameCanvas.connecting and hands the possibly advanced step back to the
 * owner's loadScreen.
 */
public final class LoadingThread extends Thread {

    private int step;
    private final GameCanvas owner;

    public LoadingThread(GameCanvas owner, int step) {
        this.owner = owner;
        this.step = step;
        try {
            // Each image is built only when its field is still null, so later threads reuse the
            // earlier results.
            if (GameCanvas.loadingMug == null) {
                GameCanvas.loadingMug = PngEncoder.encodeImage(36, 41, 256, PngEncoder.readResource("/LoadingMug.d"), PngEncoder.readResource("/Uni.p"), 0, 0, 0, 0);
            }
            if (GameCanvas.loadingTop == null) {
                GameCanvas.loadingTop = PngEncoder.encodeImage(22, 11, 64, PngEncoder.readResource("/LoadingTop.d"), PngEncoder.readResource("/LoadingTop.p"), 63, 0, 0, 0);
            }
            if (GameCanvas.loadingBeer == null) {
                GameCanvas.loadingBeer = PngEncoder.encodeImage(22, 3, 19, PngEncoder.readResource("/LoadingBeer.d"), PngEncoder.readResource("/LoadingBeer.p"), -1, 0, 0, 0);
            }
            if (GameCanvas.loadingBack == null) {
                GameCanvas.loadingBack = PngEncoder.encodeImage(22, 4, 256, PngEncoder.readResource("/LoadingBack.d"), PngEncoder.readResource("/Uni.p"), 0, 0, 0, 0);
            }
        } catch (Exception _ex) {
        }
    }

    public final void run() {
        // Flushes pending repaints first, so the loading screen is drawn before any blocking work.
        owner.serviceRepaints();
        try {
            if (step == 90) {
                Thread.sleep(1000L);
            } else if (step == 100) {
                try {
                    owner.scoreTable = owner.net.submitScore(GameCanvas.saveStore.lastScore);
                    // A first cell of "true" means success. Otherwise the second cell of the first
                    // row holds the message shown to the user.
                    if (owner.scoreTable[0][0].equals("true")) {
                        owner.hasError = false;
                    } else {
                        owner.hasError = true;
                        owner.errorText = owner.scoreTable[0][1];
                    }
                } catch (Exception _ex) {
                    owner.hasError = true;
                    owner.errorText = "Connection error...";
                }
                // After a score submission, step 100 always moves on to 101, whether it succeeded
                // or failed.
                step = 101;
            }
            Thread.sleep(50L);
        } catch (Exception _ex) {
        }
        GameCanvas.connecting = false;
        owner.loadScreen(step);
    }
}
