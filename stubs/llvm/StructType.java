// Stand-in for the LLVM Java bindings (no registry serves them): a struct type and its element types.
package llvm;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class StructType extends CompositeType
{
    private final List<Type> m_elements;

    public StructType(Type... elements)
    {
        super("{ " + Arrays.stream(elements).map(String::valueOf).collect(Collectors.joining(", ")) + " }");
        m_elements = List.of(elements);
    }

    public Type getElementType(int i)
    {
        return m_elements.get(i);
    }
}
