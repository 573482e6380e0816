// Stand-in for the LLVM Java bindings (no registry serves them): a value named in a module.
package llvm;

public abstract class GlobalValue extends Constant
{
    public static GlobalValue dyn_cast(Constant c)
    {
        return c instanceof GlobalValue ? (GlobalValue) c : null;
    }
}
