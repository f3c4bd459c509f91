// Stand-in for the obfuscated Google Play services OnSuccessListener (z.e_2).
package z;

public interface e_2 {
    /** onSuccess(result) */
    void d(Object result);
}
