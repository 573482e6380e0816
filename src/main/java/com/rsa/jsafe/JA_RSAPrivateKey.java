/*
 * Keeps an RSA private key as a vector of big-endian byte arrays in field b, with field a choosing
 * the layout: two entries when a is 0, otherwise 2 + 3a entries. Every entry after the leading
 * unmasked ones (one entry when a is 0, two otherwise) has a KeyMasker, and readers unmask, clone
 * and remask around each access. Format strings come from the cached table behind b(int, int), and
 * setKeyData and getKeyData dispatch on them, converting through RSAPrivateKeyEncoding and
 * JA_SSLCKeyEncode. Setters call clearComponents first, so a new load never mixes with the
 * previous key. Blinding values f and g are built lazily and masked separately, and serialization
 * unmasks around writing and rebuilds maskers after reading.
 */
package com.rsa.jsafe;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

/**
 * Private key for the <i>RSA</i> algorithm.
 */

public class JA_RSAPrivateKey extends JSAFE_PrivateKey implements Cloneable, Serializable
{
    /**
     * Construct a new <TT>JA_RSAPrivateKey</TT> object.
     */
    public JA_RSAPrivateKey (){
    }
    
    /**
     * The first call for an id decodes the string into k, and later calls return that cached
     * entry.
     */
    public String getAlgorithm (){
        return (b(32147, 20394));
    }


    /**
     * Returns the formats accepted by {@link #setKeyData(String, byte[][])}.
     */

    public String[] getSupportedSetFormats (){
        // Builds a new array on each call, so a caller that edits the result cannot change what
        // later callers see.
        String[] supportedSetFormats = 
            {   b(32152, 31129),
                b(32137, -23550),
                b(32158, 13150),
                b(32159, -6975),
                b(32148, -18476),
                b(32142, -1482)
            };
            
        return supportedSetFormats;
    }


    /**
     * Returns the formats accepted by {@link #getKeyData(String)}, or an empty
     * array if no key data is set.
     */
    public String[] getSupportedGetFormats (){
        // Checks the first two entries because every list below offers formats that read b[0] and
        // b[1].
        if (b == null || b.length < 2 || b[0] == null || b[1] == null){
            return new String [0];
        }
        
        // With a at 0 only the two-entry layout is loaded, so only the formats built from the
        // first two entries are offered.
        if (a == 0){
            String[] supportedGetFormats = new String[]
                {
                    b(32140, 29139),
                    b(32138, -32616),
                    b(32139, 28742),
                };
                return supportedGetFormats;
        }
        
        // getKeyData() returns data only when a is exactly 2, so its format id is left out of this
        // list for keys with more primes.
        if (a > 2){
            String[] supportedGetFormats = new String[]
                {
                    b(32143, -26811),
                    b(32141, -10880),
                    b(32140, 29139),
                    b(32145, 5797),
                };
                return supportedGetFormats;
        }

        // Reached only when a is 1 or 2.
        String[] supportedGetFormats = new String[]
            {   
                b(32143, -26811),
                b(32153, -21799),
                b(32141, -10880),
                b(32140, 29139),   
                b(32145, 5797),
                b(32138, -32616),
                b(32139, 28742),
            };
        return supportedGetFormats;
    }
    
    /**
     * Sets the private key data from the input byte arrays according to the
     * given format.
     *
    */
    public void setKeyData (String format, byte[][] tokens) throws JSAFE_UnimplementedException, JSAFE_InvalidKeyException{
        // compareTo returning 0 matches exactly the same strings as equals. A null format throws
        // NullPointerException before any branch runs.
        if (format.compareTo (b(32153, -21799)) == 0){
            setKeyData (tokens);
        }else if (format.compareTo (b(32143, -26811)) == 0){
            setMultiPrimeKeyData(tokens);
        }else if (format.compareTo (b(32140, 29139)) == 0){
            setModulusAndPrivateExponent(tokens);
        }else if (format.compareTo (b(32145, 5797)) == 0){
            // Clears the old key before throwing, so a failed call leaves this key empty rather
            // than holding stale components.
            if (tokens.length != 1){
                clearComponents();
                throw new JSAFE_InvalidKeyException (b(32157, -1161));
            }else{
                setEncodedKeyData (tokens[0], 0);
            }
        }else if (format.equals (b(32138, -32616)) ||
                   format.equals (b(32139, 28742))){
            if (tokens.length != 1){
                throw new JSAFE_InvalidKeyException (b(32154, 28139));
            }

            // Both of these formats end up as one PKCS#8 byte array that goes through the same
            // path as the encoded format.
            byte[] updatedKeyData = tokens[0];
            // For the second format the single token is first run through JA_SSLCKeyEncode's PEM
            // and base64 decoders before conversion.
            if (format.compareTo (b(32139, 28742)) == 0){
                byte[] der = JA_SSLCKeyEncode.pemDecodeNotEncrypted(tokens[0]);
                updatedKeyData = JA_SSLCKeyEncode.base64Decode(der);
            }
            // setEncodedKeyData clears the existing components before decoding, so this branch
            // needs no separate clear.
            byte[] pkcs8encoding = JA_SSLCKeyEncode.convertPKCS1ToPKCS8(updatedKeyData);
            setEncodedKeyData(pkcs8encoding, 0);

        }else{
            clearComponents();
            // Any format not named above clears the key and is rejected.
            throw new JSAFE_UnimplementedException (b(32136, -27516));
        }
    }
    
    /**
     * Sets the key components from eight tokens.  The first two tokens are
     * stored as given, the others are masked.
     */
    public void setKeyData (byte[][] tokens) throws JSAFE_InvalidKeyException
    {
        // Clearing comes first, so a size or component failure below leaves the key emptied or
        // only partly filled, never mixed with the old key.
        clearComponents();
        if (tokens.length != 8){
            throw new JSAFE_InvalidKeyException (b(32149, 2161));
        }
        // Eight tokens fit the 2 + 3a layout with a = 2, giving six masked entries.
        a = 2;
        b = new byte[8][];
        maskers = new KeyMasker [6];
        boolean success = false;
        // j trails i by two, so tokens 0 and 1 get no masker (setComponent returns early for a
        // negative index) and token 2 gets maskers[0], up to token 7 with maskers[5]. A null token
        // throws NullPointerException here.
        for (int i = 0, j = -2; i < 8; i++, j++)
            if ((success = setComponent (tokens[i], 0, tokens[i].length, i, j)) == false)
                break;
        if (!success){
            throw new JSAFE_InvalidKeyException (b(32149, 2161));
        }
    }
    /**
     * Load private key components.  The token at index 3 holds the number
     * of primes; every other token is stored as a key component.
     */
    public void setMultiPrimeKeyData (byte[][] tokens) throws JSAFE_InvalidKeyException
    {
        clearComponents();
        if ((tokens == null) || (tokens.length < 4)){
            throw new JSAFE_InvalidKeyException (b(32155, 12250));
        }
        if ((tokens[3] == null) || (tokens[3].length != 1)){
            throw new JSAFE_InvalidKeyException (b(32149, 2161));
        }
        // The count byte is read as unsigned, 0 to 255. For a count of 3 the layout holds 11
        // entries and 12 tokens are required, since the count token itself is not stored.
        a = (tokens[3][0] & 0xff);
        int arraysExpected = (a * 3) + 2;
        // A count of 0 needs three tokens, which the length check above already rejects, so a
        // stays at least 1 past this point.
        if (tokens.length != arraysExpected +1)
            throw new JSAFE_InvalidKeyException (b(32149, 2161));
        b = new byte[arraysExpected][];
        maskers = new KeyMasker[arraysExpected - 2];
        boolean success = false;
        // slot and j move only for stored tokens. Tokens 0, 1 and 2 go to slots 0 to 2 with j at
        // -2, -1 and 0, and token 4 goes to slot 3 with j at 1.
        int slot = 0;
        // we've already checked that tokens.length == arraysExpected + 1
        for (int i = 0, j = -2; i < tokens.length ; i++)
        {
            if (i == 3){
                continue; // skip the prime count
            }
            success = setComponent(tokens[i], 0, tokens[i].length, slot++, j);
            if (!success){
                break;
            }
            j++;
        }
        if (!success){
            throw new JSAFE_InvalidKeyException (b(32149, 2161));
        }
    }
    /**
     * a stays 0 after clearComponents, which marks the two-entry layout that
     * getModulusAndPrivateExponent, clearComponents and rebuildMasks expect.
     */
    private void setModulusAndPrivateExponent (byte[][] tokens) throws JSAFE_InvalidKeyException
    {
        clearComponents();
        if (tokens.length != 2)
            throw new JSAFE_InvalidKeyException (b(32144, 16748));
        b = new byte[2][];
        maskers = new KeyMasker [1];
        boolean success = false;
        // j starts at -1, so entry 0 is stored unmasked and entry 1 gets maskers[0].
        for (int i = 0, j = -1; i < 2; i++, j++)
            if ((success = setComponent (tokens[i], 0, tokens[i].length, i, j)) == false)
                break;
        if (!success)
            throw new JSAFE_InvalidKeyException (b(32149, 2161));
    }
    /**
     * Fills this key with the encoded data supplied by parameters encodedKey and startOffset.
     */
    public void setEncodedKeyData (byte[] encodedKey, int startOffset) throws JSAFE_InvalidKeyException
    {
        clearComponents();
        // The decoder receives this object and is responsible for filling a and b. Clearing first
        // keeps a decode failure from leaving the old key in place.
        RSAPrivateKeyEncoding.decode(this, encodedKey, startOffset);
    }
    /**
     * Sizes the arrays without wiping the old contents. For primeCount 2 it returns 8 and
     * allocates 6 maskers, leaving each slot null until setComponent fills it.
     */
    int allocateComponents (int primeCount)
    {
        int vectorSize = 2 + (3 * primeCount);
        b = new byte[vectorSize][];
        maskers = new KeyMasker [vectorSize - 2];
        this.a = primeCount;
        return vectorSize;
    }
    void clearAndAllocateComponents (int primeCount)
    {
        // clearComponents resets a to 0, so a must be assigned after it and not before.
        clearComponents();
        this.a = primeCount;
        b = new byte[2 + (3 * primeCount)][];
        maskers = new KeyMasker [3 * primeCount];
    }
    /**
     * Stores value[offset .. offset+length) in b[destination] with leading zero bytes dropped. For
     * {0, 0, 5, 7} at offset 0 and length 4, offs ends at 2 and length at 2, so {5, 7} is stored.
     * An all-zero input stores an empty array.
     */
    boolean setComponent (byte[] value, int offset, int length, int destination, int maskerIndex)
    {
        int offs = offset;
        int end = offset + length;
        boolean continueSearching = true;
        // Skip leading zero bytes
        for (;
                ((offs < end) &&
                (continueSearching)) ;)
        {
            // Returns false only when the scan runs past the end of value before finding a nonzero
            // byte or reaching end.
            if (offs >= value.length)
                return false;
            if (value [offs] != 0)
                continueSearching = !continueSearching;
            else
                { offs++; length--; }
        }
        b [destination] = new byte [length];
        // This can still throw IndexOutOfBoundsException when offset + length runs past value
        // after a nonzero byte has been found.
        System.arraycopy (
                            value, offs,
                            b [destination], 0,
                            length);
        // A negative index marks an entry kept unmasked, such as the first two entries of the
        // multi-prime layout.
        if (maskerIndex < 0)
            return true;
        // From here on b[destination] is read only between unmask and mask calls on this masker,
        // as the getters do.
        maskers[maskerIndex] = JSAFE_Obfuscator.createMasker(b[destination]);
        return true;
    }
    
    /**
     * Counts the bit length of b[0] as its byte length times 8, minus the leading zero bits of its
     * first nonzero byte, and asks JA_MultiPrimeCount whether primeCount is allowed for that size.
     */
    private boolean primeCountFitsModulus (int primeCount)
    {
        int bits, x;
        if ((b == null) || (b[0] == null))
            return (false);
        bits = (b[0].length) << 3;
        x = b[0][0] & 0x00ff;
        int i;
        for (i = 0; x == 0; i++)
        {
            if (i >= b[0].length)
                return (false);
            x = b[0][i];
        }
        // setComponent strips leading zero bytes, so b[0][0] is normally nonzero and only bits
        // inside that byte are trimmed. For 128 bytes starting with 0x1F, three shifts reach 0xF8
        // and bits falls from 1024 to 1021.
        while ((x & 0x80) == 0)
        {
            bits--;
            x <<= 1;
        }
        return (JA_MultiPrimeCount.isAllowed(primeCount, bits));
    }
    /**
     * <p>Returns key data in the format specified in the parameter "format".
     * See {@link #getSupportedGetFormats} for a list of possible formats.</p>
     *
     */
    public byte[][] getKeyData (String format) throws JSAFE_UnimplementedException{
        if (format.compareTo (b(32153, -21799)) == 0){
            return getKeyData ();
        }else if (format.compareTo (b(32146, 19376)) == 0){
            // This format id is not in either supported list but is still served here.
            return getKeyDataWithBlinding();
        }else if (format.compareTo (b(32143, -26811)) == 0){
            return getMultiPrimeKeyData (false);
        }else if (format.compareTo (b(32145, 5797)) == 0){
            return getEncodedKeyData();
        }else if (format.compareTo (b(32140, 29139)) == 0){
            return getModulusAndPrivateExponent();
        }else if (format.equals (b(32138, -32616)) || format.equals (b(32139, 28742))){
            byte[][] encodedKeyData = new byte[1][];
            
            // The PKCS#1 forms are derived from the PKCS#8 encoding, so a key with a at 0 yields
            // no tokens and this throws.
            byte[][] currentTokens = getEncodedKeyData();
            if (currentTokens.length == 0){
                throw new JSAFE_UnimplementedException (b(32151, 16004));
            }
            try{
                encodedKeyData[0] = JA_SSLCKeyEncode.convertPKCS8ToPKCS1(currentTokens[0]);
            }catch(JSAFE_InvalidKeyException e){
                throw new JSAFE_UnimplementedException (e.getMessage());
            }

            if (format.compareTo (b(32139, 28742)) == 0){
                byte[] pem = null;
                byte[] derData = encodedKeyData[0];
                byte[] base64;
                try{
                    base64 = JA_SSLCKeyEncode.base64Encode(derData);
                }catch(JSAFE_InvalidKeyException e){
                    throw new JSAFE_UnimplementedException (e.getMessage());
                }
                // A new eight-byte array is passed to pemEncode as its third argument, together
                // with the string from b(32156, 1610).
                byte[] salt16bytes = new byte[8];
                pem = JA_SSLCKeyEncode.pemEncode(base64, b(32156, 1610), salt16bytes);
                encodedKeyData = new byte[][]{pem};
            }
            return encodedKeyData;

        }else{
            throw new JSAFE_UnimplementedException (b(32151, 16004));
        }
    }
    /**
     * Computes the blinding data which protect the private key.      
    */
    public byte[][] getKeyDataWithBlinding (){
        // Blinding works on the multi-prime layout, so keys with fewer than two primes get an
        // empty result.
        if ((a < 2)){
            return new byte[0][];
        }
        // The pair is computed once and then reused until clearComponents drops it.
        if ((f == null)
            || (g == null)){

            byte[] seed = new byte[8];
            new SecureRandom().nextBytes(seed);
            // Both outputs are sized to the first entry so computeBlinding can write results as
            // long as that entry.
            f = new byte[b[0].length];
            g = new byte[b[0].length];
            // maskers[1] and maskers[2] cover b[3] and b[4], the only masked inputs to
            // computeBlinding, and stay unmasked only for that call.
            maskers[1].unmask();
            maskers[2].unmask();
            boolean computed = JA_RSA.computeBlinding(b[0], b[3], b[4], b[1], seed, 0, 8, f, g);
            maskers[1].mask();
            maskers[2].mask();
            if (!computed){
                // On failure both arrays are dropped, so the next call tries again with a new
                // seed.
                f = null;
                g = null;
                return new byte[0][];
            }
            // Maskers are attached only after f and g are filled, since reads go through
            // blindMasker and unblindMasker from then on.
            blindMasker = JSAFE_Obfuscator.createMasker(f);
            unblindMasker = JSAFE_Obfuscator.createMasker(g);
        }

        return getMultiPrimeKeyData (true);
    }
    /**
     * Checks that the modulus and the exponent following it are set before
     * reading them.
     */
    private byte[][] getModulusAndPrivateExponent(){
        if (b == null){
            return new byte[0][];
        }else{
            int modIndex = 0;
            int exponentIndex = 1;
            // In the multi-prime layout index 1 holds another value, so the exponent read here is
            // at index 2. In both layouts maskers[0] covers the entry read here.
            if (a > 0){
                exponentIndex = 2;
            }

            if ((b.length < exponentIndex + 1) || (b[modIndex] == null) || (b[exponentIndex] == null)){
                return new byte[0][];
            }else{
                maskers[0].unmask();
                // The copies are taken while the entry is unmasked and then remasked, so the
                // caller gets arrays the key's masker does not touch.
                byte[][] result = new byte[][]{(byte[])b[modIndex].clone (), (byte[])b[exponentIndex].clone ()};
                maskers[0].mask();
                return result;
            }
        }
    }
    /**
     * Returns the unmasked key components encoded as a single token, or an
     * empty array if they cannot be encoded.
     */

    private byte[][] getEncodedKeyData (){
        if (a == 0){
            return new byte[0][];
        }
        // Every masked entry must be unmasked because the encoder reads all of b.
        for (int i = 0; i < maskers.length; i++){
            maskers[i].unmask();
        }
        try{
            byte[] encoded = RSAPrivateKeyEncoding.encode(a, b);
            byte[][] unblinded = new byte[][]{encoded};
            return unblinded;
        }
        catch (JSAFE_Exception e){
            return new byte[0][];
        }
        finally{
            for (int i = 0; i < maskers.length; i++){
                maskers[i].mask();
            }
        }
    }
   /**
     * Gets the key data for this RSA private key.
     *
     *
     */
    public byte[][] getKeyData ()
    {
        // Only the eight-entry two-prime layout is returned in this form. Other keys get an empty
        // array.
        if (a != 2){
            return new byte[0][];
        }
        byte[][] tempAccum = new byte[8][];
        for (int i = 0; i < 8; i++){
            if (i > 1){
                maskers[i - 2].unmask();
                tempAccum[i] = (byte[])b[i].clone ();
                maskers[i - 2].mask();
            }else{
                tempAccum[i] = (byte[])b[i].clone ();
            }
        }
        return tempAccum;
    }
    /**
     * Gets the key components with the number of primes at index 3, optionally
     * followed by the blinding factor and its inverse.
     */
    public byte[][] getMultiPrimeKeyData (boolean includeBlindingData)
    {
        int numBlindingComponents = 0;
        if (a < 2){
            return new byte[0][];
        }
        if (includeBlindingData){
            numBlindingComponents = 2;
        }
        // Output has one slot more than b for the count byte, plus two for blinding. For a = 2
        // that is 9 slots, or 11 with blinding.
        byte[][] tempAccum = new byte[3 + (a * 3) + numBlindingComponents][];
        int i, j;
        // i walks the output and j walks b, and the two part at index 3, where the count is
        // inserted and j does not advance.
        for (i = 0, j = 0; i < tempAccum.length - numBlindingComponents; i++){
            if (i == 3){
                tempAccum[i] = new byte[1];
                // The cast wraps counts above 127 to negative bytes, which setMultiPrimeKeyData
                // reads back with & 0xff.
                tempAccum[i][0] = (byte)a;
                continue;
            }
            if (j > 1){
                maskers[j - 2].unmask();
                tempAccum[i] = (byte[])b[j].clone ();
                maskers[j - 2].mask();
            }else{
                tempAccum[i] = (byte[])b[j].clone ();
            }
            j++;
        }

        // After the loop i equals the first blinding slot. Passing true requires f and g to be
        // set, which getKeyDataWithBlinding does first; otherwise f.clone() throws
        // NullPointerException.
        if (includeBlindingData){
            blindMasker.unmask();
            tempAccum[i] = (byte[])f.clone ();
            blindMasker.mask();
            unblindMasker.unmask();
            tempAccum[i + 1] = (byte[])g.clone ();
            unblindMasker.mask();
        }
        return (tempAccum);
    }
    /**
     * Fixed bounds reported to callers. Nothing in this class checks key sizes against them.
     */
    public int getMaximumKeyLength(){
        return 4096;
    }
    public int getMinimumKeyLength(){
        return 256;
    }
    public boolean equals (Object o){
        // Only keys of this class can be equal, and the comparison itself is done by dataEquals.
        if (!(o instanceof JA_RSAPrivateKey)){
            return false;
        }else{
            return dataEquals (o);
        }
    }
    public boolean dataEquals (Object o){
        byte[][] otherData = null;
        try{
            JSAFE_PrivateKey other = (JSAFE_PrivateKey)o;

            // Compares only the modulus and private exponent taken from the other key in the
            // format that getModulusAndPrivateExponent serves. If the other key has no data it
            // returns an empty array, otherData[0] throws, and the catch yields false.
            if ((b != null) && (b.length >= 2)){
                otherData = other.getKeyData (b(32140, 29139));
                if (!valuesEqual (b[0], null, otherData[0], null))
                    return false;
                int exponentTokenNo = 1;
                // Mirrors getModulusAndPrivateExponent, where a longer vector means the
                // multi-prime layout with the exponent at index 2, covered by maskers[0].
                if (b.length > 2){
                    exponentTokenNo = 2;
                }
                if (!valuesEqual (b[exponentTokenNo], maskers[0], otherData[1], null))
                    return false;
                return (true);
            }
            // With no local data, equal means the other key reports the algorithm from b(32150,
            // -11628) and does not offer the modulus-and-exponent format, which means it has no
            // data either.
            if (other.getAlgorithm().compareTo (b(32150, -11628)) != 0){
                return false;
            }else{
                String[] formats = other.getSupportedGetFormats ();
                for (int i = 0; i < formats.length; i++){
                    if (formats[i].equals (b(32140, 29139))){
                        return false;
                    }
                }
            }
            return (true);
        }
        catch (Exception e){
            return (false);
        }
        finally {
            // The other key's exponent copy is overwritten whatever the outcome, so it does not
            // stay in memory.
            if (otherData != null && otherData.length >= 2){
                overwrite(otherData[1]);
            }
        }
    }
    private void writeObject (ObjectOutputStream out) throws IOException{
        // maskers is transient, so components are unmasked before the default write and remasked
        // after it.
        unmaskKey();
        out.defaultWriteObject();
        remaskKey();
    }
    private void readObject (ObjectInputStream in) throws IOException{
        try{
            in.defaultReadObject();
        }
        catch (Exception e){
            // Every read failure is reported as a bare IOException.
            throw new IOException ();
        }
        // Transient maskers are null after reading, so they are rebuilt over the arrays that were
        // just read.
        rebuildMasks();
    }
    protected void unmaskKey (){
        if (maskers == null){
            return;
        }
        // Null arrays and null entries are skipped, so these loops also work on a partly built
        // key.
        for (int i = 0; i < maskers.length; i++){
            if (maskers[i] != null){
                maskers[i].unmask();
            }
        }
    }
    protected void remaskKey (){
        if (maskers == null){
            return;
        }
        for (int i = 0; i < maskers.length; i++){
            if (maskers[i] != null){
                maskers[i].mask();
            }
        }
    }
    protected void rebuildMasks (){
        if (b == null){
            return;
        }
        if ((f != null) && (g != null)){
            blindMasker = JSAFE_Obfuscator.createMasker(f);
            unblindMasker = JSAFE_Obfuscator.createMasker(g);
        }
        // Rebuilds the same masker layout the setters create: one masker for b[1] in the two-entry
        // layout, else 3a maskers where maskers[i - 2] covers b[i].
        if (a  == 0){
            if ((b.length < 2) || (b[1] == null)){
                return;
            }
            maskers = new KeyMasker[1];
            maskers[0] = JSAFE_Obfuscator.createMasker(b[1]);
        }else{
            maskers = new KeyMasker[3 * a];
            for (int i = 2; i < b.length; i++) {
                if (b[1] == null)
                    return;
                maskers[i - 2] = JSAFE_Obfuscator.createMasker(b[i]);
            }
        }
    }
    public Object clone() throws CloneNotSupportedException {
        // Builds a new key and fills it through copyInto instead of Object.clone.
        JA_RSAPrivateKey clone = new JA_RSAPrivateKey ();
        copyInto (clone);
        return (clone);
    }
    /**
     * Copies the contents of this key into another.
     *
     */
    protected void copyInto (JA_RSAPrivateKey dest) throws CloneNotSupportedException {
        // a is set first so the loop below can pick its starting masker index from it.
        dest.a = a;
        dest.copyBaseState(this);
        if (b == null){
            return;
        }
        if (f != null){
            dest.f = JSAFE_Obfuscator.copyArray(f, blindMasker);
            dest.blindMasker = JSAFE_Obfuscator.attachMasker(dest.f);
        }
        if (g != null){
            dest.g = JSAFE_Obfuscator.copyArray(g, unblindMasker);
            dest.unblindMasker = JSAFE_Obfuscator.attachMasker(dest.g);
        }
        dest.b = new byte[b.length][];
        dest.maskers = new KeyMasker[maskers.length];
        /*
        ** Components without a masker (the leading one or two entries)
        ** are copied as they are; the others are re-masked for the copy.
        */
        for (int i = 0, j = a == 0 ? -1 : -2; i < b.length; i++, j++) {
            // Null entries stay null in the copy and consume no masker.
            if (b[i] == null)
                continue;
            if (j < 0) {
                dest.b[i] = (byte[])b[i].clone ();
                continue;
            }
            dest.b[i] = JSAFE_Obfuscator.copyArray(b[i], maskers[j]);
            dest.maskers[j] = JSAFE_Obfuscator.attachMasker(dest.b[i]);
        }
    }
    /**
     * Destroys any sensitive data contained by this private key object, setting the underlying
     * byte array data to zero.
     */
    protected void clearComponents ()
    {
        // With no arrays there is nothing to wipe, and only the fields are reset.
        if ((b == null) || (maskers == null)){
            resetFields ();
            return;
        }
        // Wipes only when the array sizes match the layout a describes, so a partly built key is
        // reset without indexing past its arrays.
        if (a == 0){
            if ((b.length == 2) && (maskers.length == 1))
                JSAFE_Obfuscator.clearArray(b[1], maskers[0]);
            resetFields ();
            return;
        }
        int desiredLength = a * 3;
        if ((b.length == desiredLength + 2) && (maskers.length == desiredLength)){
            for (int i = 0; i < maskers.length; i++){
                JSAFE_Obfuscator.clearArray(b[i + 2], maskers [i]);
            }
        }
        // Wiping comes before resetFields because resetting drops the only references to these
        // arrays.
        JSAFE_Obfuscator.clearArray(f, blindMasker);
        JSAFE_Obfuscator.clearArray(g, unblindMasker);
        resetFields ();
    }
    private void resetFields ()
    {
        a = 0;
        b = null;
        maskers = null;
        f = null;
        g = null;
    }
    /**
     * Removes sensitive data from this private key object
     */
    public void clearSensitiveData ()
    {
        // The superclass clears its own data first, then the components here.
        super.clearSensitiveData();
        clearComponents();
    }
    /** Removes sensitive data from this private key object and calls finalize of superclass
     */
    protected void finalize (){
        try{
            clearSensitiveData();
        }
        finally {
            // finally runs super.finalize even if clearing throws.
            super.finalize();
        }
    }
    
    // The serialized fields keep their short names: a, b, f and g.
    /** The number of primes; 0 for a key of only the modulus and the private exponent. */
    private int a;
    /** n, e, d, the primes, their exponents and their coefficients (or only n and d); d and all after it are masked. */
    private byte[][] b;
    /**
     * maskers[i] covers b[i + 2], or b[1] when a is 0. Being transient, it is rebuilt by
     * rebuildMasks after deserialization.
     */
    private transient KeyMasker [] maskers;
    /**
     * Covers f, and unblindMasker covers g. Both are created in getKeyDataWithBlinding and
     * rebuildMasks.
     */
    private transient KeyMasker blindMasker;
    private transient KeyMasker unblindMasker;
    /** The blinding value and its inverse, computed on demand. */
    private byte[] f;
    private byte[] g;
    /**
     * j holds the 24 unpacked table entries, and k caches each entry after b(int, int) has
     * processed it.
     */
    private static final String[] j;
    private static final String[] k;
    static {
        // Unpack the encoded string table
        String[] unpacked = new String[24];
        int count = 0;

        String packed = "";
        int packedLength = packed.length ();
        char partLength = '\u0010';
        int pos = -1;
        // Each pass reads one part. pos steps past the previous length char (from -1 to 0 on the
        // first pass), takes partLength chars, XORs each with 109 ^ mask where mask cycles on i %
        // 7, interns the result, then reads the next part's length from the char that follows.
        while (packedLength > 0) {
            pos++;
            char[] chars = packed.substring (pos, pos + partLength).toCharArray ();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                case 0:
                    mask = 115;
                    break;
                case 1:
                    mask = 105;
                    break;
                case 2:
                    mask = 126;
                    break;
                case 3:
                    mask = 90;
                    break;
                case 4:
                    mask = 67;
                    break;
                case 5:
                    mask = 67;
                    break;
                default:
                    mask = 125;
                    break;
                }
                chars[i] = (char) (chars[i] ^ (109 ^ mask));
                i++;
            } while (i < chars.length);
            unpacked[count++] = (new String (chars)).intern ();
            pos += partLength;
            if (pos >= packedLength) {
                break;
            }
            partLength = packed.charAt (pos);
        }

        // Second table using the same scheme with 64 in place of 109 and a first length of 0x1a.
        // count carries on, so these entries follow the first table's entries in unpacked.
        packed = "";
        packedLength = packed.length ();
        partLength = '\u001a';
        pos = -1;
        while (packedLength > 0) {
            pos++;
            char[] chars = packed.substring (pos, pos + partLength).toCharArray ();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                case 0:
                    mask = 115;
                    break;
                case 1:
                    mask = 105;
                    break;
                case 2:
                    mask = 126;
                    break;
                case 3:
                    mask = 90;
                    break;
                case 4:
                    mask = 67;
                    break;
                case 5:
                    mask = 67;
                    break;
                default:
                    mask = 125;
                    break;
                }
                chars[i] = (char) (chars[i] ^ (64 ^ mask));
                i++;
            } while (i < chars.length);
            unpacked[count++] = (new String (chars)).intern ();
            pos += partLength;
            if (pos >= packedLength) {
                break;
            }
            partLength = packed.charAt (pos);
        }

        j = unpacked;
        k = new String[24];
        java.util.Arrays.fill (k, "");
    }
    
    private static String b (int id, int seed)
    {
        // Maps an id to a table index. For 32147, 0x7D93 ^ 0x7D99 gives 10, and the ids 32136 to
        // 32159 cover indexes 0 to 23.
        int v = (id ^ 0x7d99) & 0xffff;
        if (k[v] == null) {
            char[] value = j[v].toCharArray ();
            int n;
            // Takes n from a fixed 256-entry table keyed by the low byte of the entry's first
            // char.
            switch (value[0] & 0xff) {
            case 0:
                n = 228;
                break;
            case 1:
                n = 70;
                break;
            case 2:
                n = 56;
                break;
            case 3:
                n = 108;
                break;
            case 4:
                n = 20;
                break;
            case 5:
                n = 135;
                break;
            case 6:
                n = 205;
                break;
            case 7:
                n = 68;
                break;
            case 8:
                n = 162;
                break;
            case 9:
                n = 84;
                break;
            case 10:
                n = 177;
                break;
            case 11:
                n = 60;
                break;
            case 12:
                n = 32;
                break;
            case 13:
                n = 141;
                break;
            case 14:
                n = 129;
                break;
            case 15:
                n = 90;
                break;
            case 16:
                n = 87;
                break;
            case 17:
                n = 217;
                break;
            case 18:
                n = 121;
                break;
            case 19:
                n = 221;
                break;
            case 20:
                n = 136;
                break;
            case 21:
                n = 224;
                break;
            case 22:
                n = 97;
                break;
            case 23:
                n = 21;
                break;
            case 24:
                n = 195;
                break;
            case 25:
                n = 4;
                break;
            case 26:
                n = 142;
                break;
            case 27:
                n = 93;
                break;
            case 28:
                n = 69;
                break;
            case 29:
                n = 27;
                break;
            case 30:
                n = 82;
                break;
            case 31:
                n = 77;
                break;
            case 32:
                n = 188;
                break;
            case 33:
                n = 78;
                break;
            case 34:
                n = 236;
                break;
            case 35:
                n = 200;
                break;
            case 36:
                n = 15;
                break;
            case 37:
                n = 172;
                break;
            case 38:
                n = 114;
                break;
            case 39:
                n = 232;
                break;
            case 40:
                n = 48;
                break;
            case 41:
                n = 131;
                break;
            case 42:
                n = 231;
                break;
            case 43:
                n = 219;
                break;
            case 44:
                n = 166;
                break;
            case 45:
                n = 189;
                break;
            case 46:
                n = 150;
                break;
            case 47:
                n = 191;
                break;
            case 48:
                n = 248;
                break;
            case 49:
                n = 243;
                break;
            case 50:
                n = 210;
                break;
            case 51:
                n = 85;
                break;
            case 52:
                n = 156;
                break;
            case 53:
                n = 123;
                break;
            case 54:
                n = 67;
                break;
            case 55:
                n = 185;
                break;
            case 56:
                n = 95;
                break;
            case 57:
                n = 238;
                break;
            case 58:
                n = 167;
                break;
            case 59:
                n = 179;
                break;
            case 60:
                n = 42;
                break;
            case 61:
                n = 109;
                break;
            case 62:
                n = 130;
                break;
            case 63:
                n = 39;
                break;
            case 64:
                n = 14;
                break;
            case 65:
                n = 0;
                break;
            case 66:
                n = 34;
                break;
            case 67:
                n = 103;
                break;
            case 68:
                n = 118;
                break;
            case 69:
                n = 41;
                break;
            case 70:
                n = 173;
                break;
            case 71:
                n = 74;
                break;
            case 72:
                n = 5;
                break;
            case 73:
                n = 158;
                break;
            case 74:
                n = 234;
                break;
            case 75:
                n = 54;
                break;
            case 76:
                n = 230;
                break;
            case 77:
                n = 138;
                break;
            case 78:
                n = 107;
                break;
            case 79:
                n = 91;
                break;
            case 80:
                n = 116;
                break;
            case 81:
                n = 225;
                break;
            case 82:
                n = 19;
                break;
            case 83:
                n = 180;
                break;
            case 84:
                n = 211;
                break;
            case 85:
                n = 207;
                break;
            case 86:
                n = 203;
                break;
            case 87:
                n = 3;
                break;
            case 88:
                n = 122;
                break;
            case 89:
                n = 8;
                break;
            case 90:
                n = 250;
                break;
            case 91:
                n = 29;
                break;
            case 92:
                n = 178;
                break;
            case 93:
                n = 88;
                break;
            case 94:
                n = 218;
                break;
            case 95:
                n = 237;
                break;
            case 96:
                n = 146;
                break;
            case 97:
                n = 125;
                break;
            case 98:
                n = 111;
                break;
            case 99:
                n = 94;
                break;
            case 100:
                n = 59;
                break;
            case 101:
                n = 233;
                break;
            case 102:
                n = 37;
                break;
            case 103:
                n = 253;
                break;
            case 104:
                n = 153;
                break;
            case 105:
                n = 251;
                break;
            case 106:
                n = 252;
                break;
            case 107:
                n = 254;
                break;
            case 108:
                n = 198;
                break;
            case 109:
                n = 246;
                break;
            case 110:
                n = 197;
                break;
            case 111:
                n = 99;
                break;
            case 112:
                n = 183;
                break;
            case 113:
                n = 86;
                break;
            case 114:
                n = 2;
                break;
            case 115:
                n = 22;
                break;
            case 116:
                n = 192;
                break;
            case 117:
                n = 71;
                break;
            case 118:
                n = 119;
                break;
            case 119:
                n = 201;
                break;
            case 120:
                n = 241;
                break;
            case 121:
                n = 104;
                break;
            case 122:
                n = 26;
                break;
            case 123:
                n = 79;
                break;
            case 124:
                n = 25;
                break;
            case 125:
                n = 100;
                break;
            case 126:
                n = 16;
                break;
            case 127:
                n = 36;
                break;
            case 128:
                n = 53;
                break;
            case 129:
                n = 76;
                break;
            case 130:
                n = 149;
                break;
            case 131:
                n = 161;
                break;
            case 132:
                n = 196;
                break;
            case 133:
                n = 169;
                break;
            case 134:
                n = 145;
                break;
            case 135:
                n = 66;
                break;
            case 136:
                n = 202;
                break;
            case 137:
                n = 40;
                break;
            case 138:
                n = 184;
                break;
            case 139:
                n = 199;
                break;
            case 140:
                n = 23;
                break;
            case 141:
                n = 223;
                break;
            case 142:
                n = 176;
                break;
            case 143:
                n = 9;
                break;
            case 144:
                n = 11;
                break;
            case 145:
                n = 148;
                break;
            case 146:
                n = 18;
                break;
            case 147:
                n = 214;
                break;
            case 148:
                n = 113;
                break;
            case 149:
                n = 13;
                break;
            case 150:
                n = 255;
                break;
            case 151:
                n = 220;
                break;
            case 152:
                n = 212;
                break;
            case 153:
                n = 226;
                break;
            case 154:
                n = 105;
                break;
            case 155:
                n = 72;
                break;
            case 156:
                n = 115;
                break;
            case 157:
                n = 186;
                break;
            case 158:
                n = 65;
                break;
            case 159:
                n = 132;
                break;
            case 160:
                n = 102;
                break;
            case 161:
                n = 124;
                break;
            case 162:
                n = 165;
                break;
            case 163:
                n = 187;
                break;
            case 164:
                n = 31;
                break;
            case 165:
                n = 147;
                break;
            case 166:
                n = 106;
                break;
            case 167:
                n = 92;
                break;
            case 168:
                n = 89;
                break;
            case 169:
                n = 247;
                break;
            case 170:
                n = 10;
                break;
            case 171:
                n = 239;
                break;
            case 172:
                n = 137;
                break;
            case 173:
                n = 215;
                break;
            case 174:
                n = 170;
                break;
            case 175:
                n = 38;
                break;
            case 176:
                n = 154;
                break;
            case 177:
                n = 213;
                break;
            case 178:
                n = 49;
                break;
            case 179:
                n = 227;
                break;
            case 180:
                n = 61;
                break;
            case 181:
                n = 51;
                break;
            case 182:
                n = 245;
                break;
            case 183:
                n = 204;
                break;
            case 184:
                n = 229;
                break;
            case 185:
                n = 24;
                break;
            case 186:
                n = 6;
                break;
            case 187:
                n = 242;
                break;
            case 188:
                n = 208;
                break;
            case 189:
                n = 50;
                break;
            case 190:
                n = 83;
                break;
            case 191:
                n = 194;
                break;
            case 192:
                n = 193;
                break;
            case 193:
                n = 174;
                break;
            case 194:
                n = 75;
                break;
            case 195:
                n = 35;
                break;
            case 196:
                n = 81;
                break;
            case 197:
                n = 244;
                break;
            case 198:
                n = 163;
                break;
            case 199:
                n = 1;
                break;
            case 200:
                n = 152;
                break;
            case 201:
                n = 133;
                break;
            case 202:
                n = 175;
                break;
            case 203:
                n = 181;
                break;
            case 204:
                n = 96;
                break;
            case 205:
                n = 28;
                break;
            case 206:
                n = 240;
                break;
            case 207:
                n = 128;
                break;
            case 208:
                n = 144;
                break;
            case 209:
                n = 140;
                break;
            case 210:
                n = 45;
                break;
            case 211:
                n = 160;
                break;
            case 212:
                n = 12;
                break;
            case 213:
                n = 33;
                break;
            case 214:
                n = 222;
                break;
            case 215:
                n = 206;
                break;
            case 216:
                n = 73;
                break;
            case 217:
                n = 30;
                break;
            case 218:
                n = 126;
                break;
            case 219:
                n = 190;
                break;
            case 220:
                n = 151;
                break;
            case 221:
                n = 171;
                break;
            case 222:
                n = 139;
                break;
            case 223:
                n = 159;
                break;
            case 224:
                n = 110;
                break;
            case 225:
                n = 168;
                break;
            case 226:
                n = 44;
                break;
            case 227:
                n = 235;
                break;
            case 228:
                n = 143;
                break;
            case 229:
                n = 57;
                break;
            case 230:
                n = 182;
                break;
            case 231:
                n = 112;
                break;
            case 232:
                n = 164;
                break;
            case 233:
                n = 98;
                break;
            case 234:
                n = 134;
                break;
            case 235:
                n = 7;
                break;
            case 236:
                n = 216;
                break;
            case 237:
                n = 17;
                break;
            case 238:
                n = 157;
                break;
            case 239:
                n = 55;
                break;
            case 240:
                n = 155;
                break;
            case 241:
                n = 127;
                break;
            case 242:
                n = 46;
                break;
            case 243:
                n = 63;
                break;
            case 244:
                n = 117;
                break;
            case 245:
                n = 209;
                break;
            case 246:
                n = 101;
                break;
            case 247:
                n = 120;
                break;
            case 248:
                n = 58;
                break;
            case 249:
                n = 43;
                break;
            case 250:
                n = 52;
                break;
            case 251:
                n = 80;
                break;
            case 252:
                n = 62;
                break;
            case 253:
                n = 47;
                break;
            case 254:
                n = 64;
                break;
            default:
                n = 249;
                break;
            }
            // Each key byte is a byte of seed minus n, wrapped into 0 to 255. For seed -20394, the
            // low 16 bits are 0xB056, so first starts from 0x56 and second from 0xB0.
            int first = (seed & 0xff) - n;
            if (first < 0)
                first += 0x100;
            int second = ((seed & 0xffff) >>> 8) - n;
            if (second < 0)
                second += 0x100;
            // Even positions use first and odd positions use second. After each char, its key is
            // rotated right by three bits within a byte and XORed with the char just produced, so
            // every char depends on the ones before it.
            for (int i = 0; i < value.length; i++) {
                switch (i % 2) {
                case 0:
                    value[i] ^= first;
                    first = ((((first >>> 3) | (first << 5)) ^ value[i]) & 0xff);
                    break;
                default:
                    value[i] ^= second;
                    second = ((((second >>> 3) | (second << 5)) ^ value[i]) & 0xff);
                    break;
                }
            }
            // Interns and caches the result, so each id is processed at most once.
            k[v] = (new String (value)).intern ();
        }
        return k[v];
    }
    
}
