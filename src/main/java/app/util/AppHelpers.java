/*
 * Static helpers, each wrapping one short run of calls: integer and long arithmetic, string
 * building, Spongy Castle ASN.1 encoding, algorithm registration on a ConfigurableProvider,
 * SharedPreferences writes, a binder transaction and logging. The class has no fields, so the
 * methods share no state and can be called in any order. Several helpers change the StringBuilder,
 * Parcel, vector or editor the caller passes in. Many StringBuilder helpers return the builder's
 * whole text, so the result includes whatever the builder already held before the call.
 */
package app.util;

import android.content.SharedPreferences;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import ch.qos.logback.classic.db.names.DBNameResolver;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.internal.maps.zza;
import com.google.android.gms.internal.maps.zzc;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.jcajce.provider.config.ConfigurableProvider;
import org.spongycastle.math.ec.ECFieldElement;
import org.spongycastle.pqc.crypto.xmss.DefaultXMSSMTOid;
import org.spongycastle.util.Arrays;
import org.xmlpull.v1.XmlPullParser;

public class AppHelpers {

    // --- Integer arithmetic ---

    public static int sumInts(int a, int b, int c, int d) {
        // Overflow wraps silently: Integer.MAX_VALUE, 1, 0, 0 gives Integer.MIN_VALUE.
        return a + b + c + d;
    }

    public static int objectLengthOffset(Object obj, int offset) {
        // String.valueOf turns a null obj into "null", so (null, 2) returns 4 + 2 = 6 instead of
        // throwing.
        return String.valueOf(obj).length() + offset;
    }

    // --- Long arithmetic ---

    public static long combineLongs(long a, long b, long c, long d) {
        // Precedence makes this (a * b) + c + d, so 2, 3, 4, 5 gives 6 + 4 + 5 = 15; overflow
        // wraps as in sumInts.
        return a * b + c + d;
    }

    // --- Parcel reading ---

    public static IObjectWrapper readObjectWrapper(Parcel parcel) {
        IObjectWrapper asInterface = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
        // The parcel is recycled once the binder is read, so the caller must not use or recycle it
        // again.
        parcel.recycle();
        return asInterface;
    }

    // --- String concatenation ---

    public static String concatStringInt(int capacity, String prefix, int i) {
        // The capacity only presizes the builder and does not cap the output, so ("id=", 7) gives
        // "id=7" whatever the capacity; a negative capacity throws NegativeArraySizeException.
        return new StringBuilder(capacity).append(prefix).append(i).toString();
    }

    public static String concatThreeWithCapacity(int capacity, String a, String b, String c) {
        return new StringBuilder(capacity).append(a).append(b).append(c).toString();
    }

    // --- StringBuilder append + toString ---

    public static String appendExceptionLabel(RecyclerView recyclerView, StringBuilder sb) {
        // Every part goes through append(Object), so a null adapter or layout manager prints as
        // "null". The text added starts with a space, and the returned string also holds the
        // builder's earlier content.
        sb.append(" ").append(recyclerView).append(", adapter:").append(recyclerView.getAdapter())
                .append(", layout:").append(recyclerView.getLayoutManager()).append(", context:").append(recyclerView.getContext());
        return sb.toString();
    }

    public static String appendIoMessage(IOException e, StringBuilder sb) {
        // A null message is appended as the four characters "null".
        sb.append(e.getMessage());
        return sb.toString();
    }

    public static String appendExceptionMessage(Exception e, StringBuilder sb) {
        sb.append(e.getMessage());
        return sb.toString();
    }

    public static String appendClassName(Object obj, StringBuilder sb) {
        // A null obj throws NullPointerException here; it is not printed as "null".
        sb.append(obj.getClass().getName());
        return sb.toString();
    }

    public static String appendObjectAndSuffix(Object obj, StringBuilder sb, String suffix) {
        // obj.toString() throws on null, whereas appendObjectAndString prints "null" for the same
        // input.
        sb.append(obj.toString());
        sb.append(suffix);
        return sb.toString();
    }

    public static String concatChar(String prefix, char c) {
        return prefix + c;
    }

    public static String concatInt(String prefix, int i) {
        return prefix + i;
    }

    public static String substringTrimEnd(String text, int trimEnd, int beginIndex) {
        // The result drops trimEnd characters from the end and starts at beginIndex: ("abcdef", 2,
        // 1) gives "bcd". If beginIndex is greater than length minus trimEnd, this throws
        // StringIndexOutOfBoundsException.
        return text.substring(beginIndex, text.length() - trimEnd);
    }

    public static String concatIntAndSuffix(String prefix, int i, String suffix) {
        return prefix + i + suffix;
    }

    public static String concatLong(String prefix, long l) {
        return prefix + l;
    }

    public static String concatObject(String prefix, Object obj) {
        // Concatenation turns a null obj into "null".
        return prefix + obj;
    }

    public static String concatObjectSuffix(String prefix, Object obj, String suffix) {
        return prefix + obj + suffix;
    }

    public static String concatFourObjects(String a, Object b, String c, Object d) {
        return a + b + c + d;
    }

    public static String concatStrings(String a, String b) {
        return a + b;
    }

    public static String concatThreeStrings(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatFourStrings(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    public static String concatFiveStrings(String a, String b, String c, String d, String e) {
        return a + b + c + d + e;
    }

    public static String appendIntAndString(StringBuilder sb, int i, String suffix) {
        sb.append(i);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendObjectAndString(StringBuilder sb, Object obj, String suffix) {
        sb.append(obj);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String appendThreeStrings(StringBuilder sb, String a, String b, String c) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        return sb.toString();
    }

    public static String appendSecurityMessage(GeneralSecurityException e, StringBuilder sb) {
        sb.append(e.getMessage());
        return sb.toString();
    }

    public static String appendSequenceSize(ASN1Sequence asn1Sequence, StringBuilder sb) {
        sb.append(asn1Sequence.size());
        return sb.toString();
    }

    public static String appendTagNumber(ASN1TaggedObject asn1TaggedObject, StringBuilder sb) {
        sb.append(asn1TaggedObject.getTagNo());
        return sb.toString();
    }

    public static String appendParserPosition(XmlPullParser xmlPullParser, StringBuilder sb, String suffix) {
        sb.append(xmlPullParser.getPositionDescription());
        sb.append(suffix);
        return sb.toString();
    }

    // --- StringBuffer ---

    public static StringBuffer wrapStringBuffer(String text) {
        // Each call returns a new StringBuffer holding only text.
        return new StringBuffer().append(text);
    }

    // --- Provider algorithm registration ---

    public static StringBuilder registerAlgorithm(StringBuilder sb, Object obj, ConfigurableProvider config, String value) {
        // The caller's builder keeps the appended obj. Its whole text becomes the key: a builder
        // holding "Cipher." plus obj "X" registers "Cipher.X" with value.
        sb.append(obj);
        config.addAlgorithm(sb.toString(), value);
        // A fresh empty builder is returned for the next key; the passed builder is not cleared.
        return new StringBuilder();
    }

    public static StringBuilder registerAlgorithmWithSuffix(StringBuilder sb, Object obj, ConfigurableProvider config, String value, String suffix) {
        sb.append(obj);
        config.addAlgorithm(sb.toString(), value);
        // The returned builder already holds suffix, ready to be the prefix of the next key.
        return new StringBuilder().append(suffix);
    }

    public static StringBuilder registerAlgorithmReversed(StringBuilder sb, String name, String oid, ConfigurableProvider config, String provider) {
        sb.append(name);
        sb.append(oid);
        // The argument roles are swapped compared with registerAlgorithm: provider is the key and
        // the built text is the value. An empty sb with name "N" and oid "1.2" gives
        // addAlgorithm(provider, "N1.2").
        config.addAlgorithm(provider, sb.toString());
        return new StringBuilder();
    }

    public static StringBuilder addAlgorithmPair(ConfigurableProvider config, String impl, String alias) {
        config.addAlgorithm(impl, alias);
        // The return value is always a new empty builder, which only gives the caller something to
        // chain.
        return new StringBuilder();
    }

    public static StringBuilder addAlgorithmPairs(ConfigurableProvider config, String impl1, String alias1, String impl2, String alias2) {
        config.addAlgorithm(impl1, alias1);
        config.addAlgorithm(impl2, alias2);
        return new StringBuilder();
    }

    // --- ASN1 ---

    public static StringBuilder addOidAlgorithm(ConfigurableProvider config, String impl, ASN1ObjectIdentifier oid, String curve) {
        config.addAlgorithm(impl, oid, curve);
        return new StringBuilder();
    }

    public static ASN1EncodableVector addSequenceToVector(ASN1EncodableVector v, ASN1EncodableVector target) {
        // v's elements become one DER SEQUENCE added to target. A new empty vector is returned to
        // collect the next sequence; v itself is not cleared.
        target.add(new DERSequence(v));
        return new ASN1EncodableVector();
    }

    public static DERSequence addEncodableSequence(ASN1EncodableVector v, ASN1Encodable encodable, ASN1EncodableVector target) {
        // The returned sequence is built from target, not v, so encodable appears in it only when
        // both arguments are the same vector.
        v.add(encodable);
        return new DERSequence(target);
    }

    public static ECFieldElement squareAndAdd(ECFieldElement a, ECFieldElement b, ECFieldElement c) {
        // Computes a squared plus b plus c in the field of the elements.
        return a.square().add(b).add(c);
    }

    // --- Map / DefaultXMSSMTOid ---

    public static void putOidEntry(int oidSize, String accountName, Map map, Object oid) {
        // the constructor is private in the library, so it is reached by reflection
        try {
            java.lang.reflect.Constructor<DefaultXMSSMTOid> ctor = DefaultXMSSMTOid.class.getDeclaredConstructor(int.class, String.class);
            ctor.setAccessible(true);
            // The raw map replaces any earlier entry for oid. oidSize and accountName go straight
            // to the constructor.
            map.put(oid, ctor.newInstance(oidSize, accountName));
        } catch (ReflectiveOperationException e) {
            // Every reflective failure becomes an unchecked IllegalStateException with the
            // original as its cause. This covers a missing constructor, refused access, and the
            // constructor itself throwing.
            throw new IllegalStateException(e);
        }
    }

    // --- SharedPreferences ---

    public static void removePreferenceKeys(SharedPreferences.Editor editor, String k1, String k2, String k3, String k4) {
        // The removals are only staged on the editor; nothing is written until the caller commits
        // or applies it.
        editor.remove(k1);
        editor.remove(k2);
        editor.remove(k3);
        editor.remove(k4);
    }

    public static void putLongPreference(SharedPreferences prefs, String key, long value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, value);
        // commit writes synchronously on the calling thread, and its boolean result is ignored, so
        // a failed write goes unnoticed.
        edit.commit();
    }

    public static void putStringPreference(SharedPreferences prefs, String key, String value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, value);
        edit.commit();
    }

    // --- Database resolver ---

    public static void appendColumnName(DBNameResolver resolver, Enum tableNamePart, StringBuilder sb, String suffix) {
        // Appends the resolver's column name, then suffix; nothing is returned.
        sb.append(resolver.getColumnName(tableNamePart));
        sb.append(suffix);
    }

    // --- zza binder ---

    public static void transactInterface(zza binder, IInterface iface, int txCode) throws RemoteException {
        // One parcel passes through all three calls in this order; iface is written after whatever
        // the first call put in it. Any RemoteException reaches the caller.
        Parcel txParcel = binder.obtainAndWriteInterfaceToken();
        zzc.zza(txParcel, iface);
        binder.transactAndReadExceptionReturnVoid(txCode, txParcel);
    }

    public static void transactBoolean(zza binder, boolean value, int txCode) throws RemoteException {
        Parcel txParcel = binder.obtainAndWriteInterfaceToken();
        // Same sequence as transactInterface, but writes a boolean.
        zzc.zza(txParcel, value);
        binder.transactAndReadExceptionReturnVoid(txCode, txParcel);
    }

    // --- Console print ---

    public static void printConcat(String prefix, Object obj, PrintStream ps) {
        ps.println(prefix + obj);
    }

    // --- StringBuilder append void ---

    public static void appendWithChar(StringBuilder sb, String a, char c, String b) {
        sb.append(a);
        sb.append(c);
        sb.append(b);
    }

    public static void appendFourStrings(StringBuilder sb, String a, String b, String c, String d) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
        sb.append(d);
    }

    // --- ASN1TaggedObject / Arrays ---

    public static void addTaggedObject(boolean explicit, int tagNo, ASN1Encodable root, ASN1EncodableVector v) {
        // explicit selects explicit or implicit tagging of root under tagNo.
        v.add(new DERTaggedObject(explicit, tagNo, root));
    }

    public static byte[] cloneOctetAt(ASN1Sequence asn1Sequence, int index) {
        // Arrays.clone returns a copy, so the caller can change the bytes without touching the
        // sequence. getInstance throws if the element at index is not an octet string.
        return Arrays.clone(ASN1OctetString.getInstance(asn1Sequence.getObjectAt(index)).getOctets());
    }

    // --- Misc ---

    public static String appendExceptionString(Exception e, StringBuilder sb) {
        // toString includes the exception's class name as well as its message, unlike
        // appendExceptionMessage.
        sb.append(e.toString());
        return sb.toString();
    }

    public static StringBuilder wrapStringBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder buildStringWithInt(String a, int i, String b) {
        return new StringBuilder().append(a).append(i).append(b);
    }

    public static StringBuilder buildStringWithObject(String a, Object obj, String b) {
        return new StringBuilder().append(a).append(obj).append(b);
    }

    public static StringBuilder buildPair(String a, String b) {
        // The StringBuilder(String) constructor throws on a null a, whereas append would print
        // "null".
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder buildThreeStrings(String a, String b, String c) {
        return new StringBuilder().append(a).append(b).append(c);
    }

    public static void addAlgorithmFromObject(StringBuilder sb, Object obj, ConfigurableProvider config, String value) {
        sb.append(obj);
        // Does the same as registerAlgorithm, but returns no builder.
        config.addAlgorithm(sb.toString(), value);
    }

    public static void appendThreeStringsVoid(StringBuilder sb, String a, String b, String c) {
        sb.append(a);
        sb.append(b);
        sb.append(c);
    }

    public static void addAlgorithmFromStrings(StringBuilder sb, String a, String b, ConfigurableProvider config, String value) {
        sb.append(a);
        sb.append(b);
        // As in registerAlgorithmReversed, value is the key and the built text is the value.
        config.addAlgorithm(value, sb.toString());
    }

    public static StringBuilder concatToBuilder(String a, String b) {
        return new StringBuilder().append(a).append(b);
    }

    public static ASN1ObjectIdentifier createOid(String oid) {
        // intern returns one shared instance for equal identifiers, so repeated calls with the
        // same text give the same object.
        return new ASN1ObjectIdentifier(oid).intern();
    }

    // --- Logging ---

    public static void logVerbose(String prefix, Object obj, String tag) {
        // The tag comes first in Log.v, so the message is prefix followed by obj.
        Log.v(tag, prefix + obj);
    }
}
