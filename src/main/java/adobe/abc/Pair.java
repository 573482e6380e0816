/*
 * Holds two final values of any types, fst and snd, printed by toString as "(fst, snd)".
 */
package adobe.abc;

/**
 * An immutable pair of values.
 */
public final class Pair<A, B>
{
    public final A fst;
    public final B snd;

    public Pair(A fst, B snd)
    {
        this.fst = fst;
        this.snd = snd;
    }

    @Override
    public String toString()
    {
        return "(" + fst + ", " + snd + ")";
    }
}
