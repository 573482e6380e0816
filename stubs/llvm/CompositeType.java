// Stand-in for the LLVM Java bindings (no registry serves them): a type holding element types.
package llvm;

public abstract class CompositeType extends DerivedType
{
    CompositeType(String name)
    {
        super(name);
    }

    public static CompositeType dyn_cast(Type t)
    {
        return t instanceof CompositeType ? (CompositeType) t : null;
    }
}
