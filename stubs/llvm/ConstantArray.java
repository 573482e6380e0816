// Stand-in for the LLVM Java bindings (no registry serves them): a constant character array.
package llvm;

public final class ConstantArray extends Constant
{
    private final String m_chars;

    public ConstantArray(String chars)
    {
        m_chars = chars;
    }

    public static ConstantArray dyn_cast(Constant c)
    {
        return c instanceof ConstantArray ? (ConstantArray) c : null;
    }

    public String getAsString()
    {
        return m_chars;
    }
}
