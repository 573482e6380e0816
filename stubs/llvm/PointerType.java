// Stand-in for the LLVM Java bindings (no registry serves them): a typed pointer.
package llvm;

public final class PointerType extends SequentialType
{
    public PointerType(Type elementType)
    {
        super(elementType + "*", elementType);
    }

    public static PointerType dyn_cast(Type t)
    {
        return t instanceof PointerType ? (PointerType) t : null;
    }
}
