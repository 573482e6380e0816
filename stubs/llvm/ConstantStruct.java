// Stand-in for the LLVM Java bindings (no registry serves them): a constant struct of a given type.
package llvm;

public final class ConstantStruct extends Constant
{
    private final StructType m_type;

    public ConstantStruct(StructType type, Constant... operands)
    {
        super(operands);
        m_type = type;
    }

    public static ConstantStruct dyn_cast(Constant c)
    {
        return c instanceof ConstantStruct ? (ConstantStruct) c : null;
    }

    public StructType getType()
    {
        return m_type;
    }
}
