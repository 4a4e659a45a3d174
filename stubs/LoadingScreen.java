// Stand-in for the start-up licence check. The licence server that the real check asks cannot be
// had here, so this stand-in always refuses: start() ends at once, done, with result 0 and
// isSuccessful() false, and MenuCanvas then shows its refusal screen (state 4). No key, setting or
// property makes it pass.
public final class LoadingScreen
{

    LoadingScreen(GloftKBPB owner)
    {
    }

    // May run again after stop(), as MenuCanvas's retry does; it refuses every time.
    final void start()
    {
        done = true;
    }

    // Keeps the outcome: MenuCanvas reads isSuccessful() after stop().
    final void stop()
    {
    }

    final boolean isDone()
    {
        return done;
    }

    final int getResult()
    {
        return 0;
    }

    final boolean isSuccessful()
    {
        return false;
    }


    private boolean done;


}
