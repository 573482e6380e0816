// Stand-in for the LLVM Java bindings (no registry serves them): a constant expression (such as a
// pointer cast of a global), kept as its operands.
package llvm;

public final class ConstantExpr extends Constant
{
    public ConstantExpr(Constant... operands)
    {
        super(operands);
    }

    public static ConstantExpr dyn_cast(Constant c)
    {
        return c instanceof ConstantExpr ? (ConstantExpr) c : null;
    }
}
