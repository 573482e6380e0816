// Stand-in for the LLVM Java bindings (no registry serves them): a type with a single element type.
package llvm;

public abstract class SequentialType extends CompositeType
{
    private final Type m_elementType;

    SequentialType(String name, Type elementType)
    {
        super(name);
        m_elementType = elementType;
    }

    public static SequentialType dyn_cast(Type t)
    {
        return t instanceof SequentialType ? (SequentialType) t : null;
    }

    public Type getElementType()
    {
        return m_elementType;
    }
}
