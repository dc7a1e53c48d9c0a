/*
 * Pairs a name with an integer rank and orders instances by rank, smallest first; the name plays
 * no part in the ordering.
 */
package app.config;

public class NameRank implements Comparable {
    public String name;
    public int rank;

    public NameRank(String name, int rank) {
        this.name = name;
        this.rank = rank;
    }

    @Override
    public int compareTo(Object other) {
        int result;
        NameRank otherRank = ((NameRank) other);
        // equals is Object identity here, so an instance compared with itself gives 0; otherwise
        // ranks 2 and 5 give -1, and equal ranks give 0.
        if (!this.equals(otherRank)) {
            if (this.rank < otherRank.rank) {
                result = -1;
            } else if (this.rank > otherRank.rank) {
                result = 1;
            } else {
                result = 0;
            }
        } else {
            result = 0;
        }
        return result;
    }
}
