/*
 * Doubly recursive Fibonacci, so work grows exponentially with i; fibonacci(5) returns 5, and any
 * input of 1 or less returns itself.
 */
package app.themis.probe;

public class RecursionUtil {
    public static int defaultLimit = 5;
    public static int defaultCount = 5;
    public static int fibonacci(int i){
        if (i <= 1){
            return i;
        }
        else {
            return fibonacci(i -1) + fibonacci(i - 2);
        }
    }
}
