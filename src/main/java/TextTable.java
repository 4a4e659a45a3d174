public interface TextTable
{

    /**
     * Start-up texts in English: 0 language menu title, 1..6 language names, 7 select, 8 exit,
     * 9 retry, 10 wait message, 11 retryable error, 12 unused, 13 refusal message.
     */
    public static final String english[] = {
        "Language", "English", "French", "German", "Italian", "Spanish", "Portuguese", "Select",
        "Exit", "Retry", "Checking licence...", "Licence check failed. Try again?", "OK",
        "Licence refused. The game cannot start."
    };

    /** One row per language index 0..5; every language is shown in English. */
    public static final String entries[][] = { english, english, english, english, english, english };
}
