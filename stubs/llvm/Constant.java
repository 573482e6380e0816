// Stand-in for the LLVM Java bindings (no registry serves them): a constant value and its operands.
package llvm;

import java.util.List;

public abstract class Constant
{
    private final List<Constant> m_operands;

    Constant(Constant... operands)
    {
        m_operands = List.of(operands);
    }

    public Constant getOperand(int i)
    {
        return m_operands.get(i);
    }

    public int getNumOperands()
    {
        return m_operands.size();
    }
}
