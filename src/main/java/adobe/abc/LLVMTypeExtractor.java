/*
 * Reads a global whose initializer is a constant struct of alternating name and pointer elements,
 * and yields each entry as a name paired with its pointer type and that pointer's element type.
 * Each iterator walks the entries in order through its own counter. extractToMap looks the global
 * up by name, drains a fresh iterator into a map, and only then erases the global from its module.
 */
package adobe.abc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import llvm.CompositeType;
import llvm.ConstantArray;
import llvm.ConstantExpr;
import llvm.ConstantStruct;
import llvm.DerivedType;
import llvm.GlobalValue;
import llvm.GlobalVariable;
import llvm.PointerType;
import llvm.SequentialType;
import llvm.StructType;

/**
 * Extracts named types from a global variable holding a struct of name/type pairs.
 */
public final class LLVMTypeExtractor implements Iterable<Pair<String, Pair<PointerType, llvm.Type>>>
{
    /**
     * Creates an iterator over name-type pairs stored in typesStruct.
     *
     * @param typesStruct a global variable whose initializer is a struct; operand 2*i refers to a
     * global holding the name of type i, and element 2*i+1 is a pointer to type i.
     */
    LLVMTypeExtractor(GlobalVariable typesStruct)
    {
        // The initializer must be a struct; halving its operand count gives the number of entries,
        // so 6 operands give 3 types and an odd trailing operand is ignored by integer division.
        m_typesStructValue = ConstantStruct.dyn_cast(typesStruct.getInitializer());
        m_typesStructTy = m_typesStructValue.getType();
        m_nTypes = m_typesStructValue.getNumOperands() / 2;
    }

    @Override
    public Iterator<Pair<String, Pair<PointerType, llvm.Type>>> iterator() {
        return new Iterator<Pair<String, Pair<PointerType, llvm.Type>>>() {
            // each iterator keeps its own position
            private int m_currType = 0;

            @Override
            public boolean hasNext()
            {
                return m_currType < m_nTypes;
            }

            @Override
            public Pair<String, Pair<PointerType, llvm.Type>> next()
            {
                if(!hasNext())
                    throw new NoSuchElementException();

                int typeNameIdx, cltPtrIdx;
                // For m_currType 2, the name sits at operand 4 and the pointer type at element 5.
                typeNameIdx = m_currType * 2;
                cltPtrIdx = typeNameIdx + 1;
                // The position advances before the lookups, so a failing entry is still skipped on
                // the next call.
                ++m_currType;

                // The name operand is a constant expression whose first operand is a global; that
                // global's constant array initializer holds the name's characters.
                ConstantArray typeAsCda =
                    ConstantArray.dyn_cast(GlobalVariable.dyn_cast(GlobalValue.dyn_cast(
                        ConstantExpr.dyn_cast(
                            m_typesStructValue.getOperand(
                                typeNameIdx)).getOperand(0)
                                )).getInitializer());
                String typeName = String.valueOf(typeAsCda.getAsString());

                // Only the element type of the struct at the odd index is used, not the operand
                // value.
                SequentialType st =
                    SequentialType.dyn_cast(
                        CompositeType.dyn_cast(
                            DerivedType.dyn_cast(m_typesStructTy.getElementType(cltPtrIdx))));
                PointerType pt = PointerType.dyn_cast(st);
                // A non-pointer element stops extraction with an Error naming the type.
                if(pt == null) {
                    throw new Error(typeName + errorSuffix);
                }
                return new Pair<String, Pair<PointerType, llvm.Type>>(typeName, new Pair<PointerType, llvm.Type>(pt, pt.getElementType()));
            }

            @Override
            public void remove() {
                // The extractor is read-only.
                throw new UnsupportedOperationException();
            }

            private static final String errorSuffix = "";
        };
    }
    private final StructType m_typesStructTy;
    private final ConstantStruct m_typesStructValue;
    private final int m_nTypes;

    public static Map<String, Pair<PointerType, llvm.Type>> extractToMap(LLVMEmitter.Module llvmModule, String typesName) {
        Map<String, Pair<PointerType, llvm.Type>> retval = new HashMap<String, Pair<PointerType, llvm.Type>>();
        GlobalVariable typesGlobal = llvmModule.getGlobal(typesName, true);
        if(typesGlobal == null) {
            // An absent global yields null rather than an empty map, so callers can tell the two
            // apart.
            return null;
        }
        for(Pair<String, Pair<PointerType, llvm.Type>> currPair : new LLVMTypeExtractor(typesGlobal)) {
            // A repeated name overwrites the earlier entry.
            retval.put(currPair.fst, currPair.snd);
        }
        // The erase comes after the loop has finished reading the initializer.
        typesGlobal.eraseFromParent();
        return retval;
    }
}
