// Stand-in for the LLVM Java bindings (no registry serves them): a type built from other types.
package llvm;

public abstract class DerivedType extends Type
{
    DerivedType(String name)
    {
        super(name);
    }

    public static DerivedType dyn_cast(Type t)
    {
        return t instanceof DerivedType ? (DerivedType) t : null;
    }
}
