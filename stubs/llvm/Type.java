// Stand-in for the LLVM Java bindings (no registry serves them): the root of LLVM's types.
package llvm;

/** A type; its description (such as "i8" or "%Foo") is its name. */
public class Type
{
    private final String m_name;

    public Type(String name)
    {
        m_name = name;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
