// 分步执行 GameController 任务的后台线程
public final class LoopThread extends Thread
{
    /**
     * False while GameController.preloadStep runs and true after it returns.
     */
    public volatile boolean stepDone;
    public volatile boolean stopRequested;
    public int mode;
    public int step;

    /**
     * Mode 0 runs steps 0 to 8 in order, checking stopRequested before each; other modes return at
     * once.
     */
    public final void run()
    {
        switch (this.mode)
        {
        case 0:
            for (this.step = 0; this.step < 9; this.step++)
            {
                if (this.stopRequested)
                {
                    break;
                }
                this.stepDone = false;
                GameController.preloadStep(this.step);
                this.stepDone = true;
            }
            break;
        }
    }
}
