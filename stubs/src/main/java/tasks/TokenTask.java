// Stand-in for the obfuscated Google Play services Task (tasks.TokenTask) that yields an instance-id result.
package tasks;

public final class TokenTask {
    private final f0.a_2 result;

    public TokenTask(f0.a_2 result) {
        this.result = result;
    }

    /** addOnSuccessListener(): the result is already there, so the listener gets it at once. */
    public void addListener(z.e_2 listener) {
        listener.d(result);
    }
}
