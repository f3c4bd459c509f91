// Stand-in for the obfuscated Firebase InstanceIdResult (f0.a_2).
package f0;

public interface a_2 {
    /** getToken() */
    String a();
}
