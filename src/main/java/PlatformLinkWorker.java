/**
 * Asks the platform to open the same portal page, sleeps one second and then calls
 * GameCanvas.releaseActors; any exception from platformRequest is swallowed, so the release always
 * follows.
 */
final class PlatformLinkWorker extends Thread
{
    private GameCanvas owner;

    PlatformLinkWorker(GameCanvas canvas)
    {
        owner = canvas;
    }

    public final void run()
    {
        try
        {
            RA.instance.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
        }
        catch (Exception ignored) { }
        try
        {
            Thread.sleep(1000L);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        GameCanvas.releaseActors();
    }
}
