/*
 * Parses XML resources shaped as a map of entry elements into a Java Map, turning each key
 * attribute and each entry's text into typed values with pluggable readers. Every reader reads
 * either the current tag's key attribute or its text, and a value written as "@type/name" is
 * looked up as a resource instead of being parsed literally. A staged builder gathers a key
 * reader, then a value reader, into one shared MapConfig, and load opens the XML resource and runs
 * parseMap. The per-entry formatted flag travels from parseMap to the text readers through a
 * thread-local.
 */
package se.bratato.ui;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlResourceMaps<K, V> {

    /**
     * Reader instances hold no fields, so one instance can serve every parse.
     */
    private static final StringReader stringReader = new StringReader();
    private static final BooleanReader booleanReader = new BooleanReader();
    private static final IntegerResReader integerResReader = new IntegerResReader();
    private static final IntegerReader integerReader = new IntegerReader();
    private static final ColorReader colorReader = new ColorReader();
    private static final FloatReader floatReader = new FloatReader();
    private static final CharSequenceReader charSequenceReader = new CharSequenceReader();
    private static final HtmlStringReader htmlStringReader = new HtmlStringReader();
    private static final DrawableReader drawableReader = new DrawableReader();
    /**
     * Holds the formatted attribute of the entry being parsed so text readers, which only see the
     * text event, can read it; being thread-local, parses on different threads do not share it.
     */
    private static final ThreadLocal<Boolean> entryFormatted = new ThreadLocal<Boolean>();

    public static MapBuilder builder() {
        return new MapBuilder();
    }

    // Reads <map><entry key="...">value</entry></map> into a map
    public static <K, V> Map<K, V> parseMap(Context context, XmlResourceParser parser, XmlValueReader<K> keyReader, XmlValueReader<V> valueReader, Map<K, V> targetMap) throws IOException, XmlPullParserException {
        // With a non-null targetMap, entries go into it and the root map element creates nothing;
        // otherwise the map is created at the root element, and null is returned if none exists.
        Map<K, V> map = targetMap;
        K key = null;
        V value = null;
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                // Depth 1 is the root element; linked="true" picks a LinkedHashMap so iteration
                // follows document order.
                if ("map".equals(parser.getName()) && map == null && parser.getDepth() == 1) {
                    boolean linked = parser.getAttributeBooleanValue(null, "linked", false);
                    try {
                        map = linked ? new LinkedHashMap<K, V>() : new HashMap<K, V>();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ("entry".equals(parser.getName()) && key == null && parser.getDepth() == 2) {
                    key = keyReader.read(context, parser, true);
                    entryFormatted.set(parser.getAttributeBooleanValue(null, "formatted", true));
                }
            } else if (type == XmlPullParser.TEXT) {
                // The value is read from the entry's text; if the parser reports several text
                // events, the last one is kept.
                if (key != null) {
                    value = valueReader.read(context, parser, false);
                }
            } else if (type == XmlPullParser.END_TAG) {
                if ("entry".equals(parser.getName())) {
                    entryFormatted.remove();
                }
                // An entry is stored only with a non-null value, and a later entry with an equal
                // key replaces the earlier one.
                if ("entry".equals(parser.getName()) && map != null && key != null && value != null && parser.getDepth() == 2) {
                    map.put(key, value);
                    key = null;
                    value = null;
                }
            }
        }

        return map;
    }

    /**
     * full selects the key attribute of the current tag; otherwise the current text is returned.
     */
    public static String readKeyOrText(XmlResourceParser parser, boolean full) {
        return full ? parser.getAttributeValue(null, "key") : parser.getText();
    }

    /**
     * Only text that starts with "@" and contains "/" is looked up by name in the application's
     * package; anything else, or a failed lookup, gives 0, and the caller then parses the raw
     * text.
     */
    public static int resolveResourceId(Context context, String value) {
        return (value != null && value.startsWith("@") && value.indexOf('/') >= 0) ?
                context.getResources().getIdentifier(value, null, context.getApplicationContext().getPackageName()) :
                0;
    }

    /**
     * Literal text is parsed as an int, for example "12" gives 12; a reference gives its integer
     * value when resolve is true, or the resource id itself when false.
     */
    private static int readIntegerValue(Context context, XmlResourceParser parser, boolean full, boolean resolve) {
        String keyOrText = readKeyOrText(parser, full);
        int resId = resolveResourceId(context, keyOrText);
        return resId == 0 ? Integer.parseInt(keyOrText) : resolve ? context.getResources().getInteger(resId) : resId;
    }

    /**
     * For a key (full) the tag's own formatted attribute is read; for text the flag saved by
     * parseMap is used, and an unset flag counts as true.
     */
    private static boolean isFormatted(XmlResourceParser parser, boolean full) {
        if (full) {
            return parser.getAttributeBooleanValue(null, "formatted", true);
        }
        Boolean formatted = entryFormatted.get();
        return formatted == null || formatted;
    }

    public interface XmlValueReader<T> {
        T read(Context context, XmlResourceParser parser, boolean full);
    }

    /**
     * Literal text becomes true only for "true" in any letter case; any other text gives false.
     */
    public static class BooleanReader implements XmlValueReader<Boolean> {

        @Override
        public Boolean read(Context context, XmlResourceParser parser, boolean full) {
            return readBoolean(context, parser, full);
        }

        public Boolean readBoolean(Context context, XmlResourceParser parser, boolean full) {
            String keyOrText = readKeyOrText(parser, full);
            int resId = resolveResourceId(context, keyOrText);
            return resId == 0 ? Boolean.parseBoolean(keyOrText) : context.getResources().getBoolean(resId);
        }

    }

    /**
     * Literal text goes through Color.parseColor, which throws IllegalArgumentException on a
     * format it does not recognise.
     */
    public static class ColorReader implements XmlValueReader<Integer> {

        @Override
        public Integer read(Context context, XmlResourceParser parser, boolean full) {
            return readColor(context, parser, full);
        }

        public Integer readColor(Context context, XmlResourceParser parser, boolean full) {
            String keyOrText = readKeyOrText(parser, full);
            int resId = resolveResourceId(context, keyOrText);
            return resId == 0 ? Color.parseColor(keyOrText) : context.getResources().getColor(resId);
        }

    }

    /**
     * Literal text is turned into styled text by Html.fromHtml unless formatted is false; a
     * reference returns the resource's styled text.
     */
    public static class CharSequenceReader implements XmlValueReader<CharSequence> {

        @Override
        public CharSequence read(Context context, XmlResourceParser parser, boolean full) {
            return readCharSequence(context, parser, full);
        }

        public CharSequence readCharSequence(Context context, XmlResourceParser parser, boolean full) {
            String keyOrText = readKeyOrText(parser, full);
            CharSequence value = keyOrText;
            int resId = resolveResourceId(context, keyOrText);
            if(resId == 0) {
                if (isFormatted(parser, full)) {
                    value = Html.fromHtml(keyOrText);
                }
            } else {
                value = context.getResources().getText(resId);
            }
            return value;
        }

    }

    /**
     * Literal text becomes a ColorDrawable of the parsed color; a reference whose type name starts
     * with "color" also gives a ColorDrawable, and any other reference is loaded as a drawable.
     */
    public static class DrawableReader implements XmlValueReader<Drawable> {

        @Override
        public Drawable read(Context context, XmlResourceParser parser, boolean full) {
            return readDrawable(context, parser, full);
        }

        public Drawable readDrawable(Context context, XmlResourceParser parser, boolean full) {
            String keyOrText = readKeyOrText(parser, full);
            int resId = resolveResourceId(context, keyOrText);
            return resId == 0 ? new ColorDrawable(Color.parseColor(keyOrText)) : (context.getResources().getResourceTypeName(resId).startsWith("color") ? new ColorDrawable(context.getResources().getColor(resId)) : context.getResources().getDrawable(resId));
        }

    }

    /**
     * A reference is read into a TypedValue with references resolved, and its data is read as a
     * float.
     */
    public static class FloatReader implements XmlValueReader<Float> {

        @Override
        public Float read(Context context, XmlResourceParser parser, boolean full) {
            return readFloat(context, parser, full);
        }

        public Float readFloat(Context context, XmlResourceParser parser, boolean full) {
            String keyOrText = readKeyOrText(parser, full);
            int resId = resolveResourceId(context, keyOrText);
            if (resId == 0) {
                return Float.parseFloat(keyOrText);
            } else {
                TypedValue value = new TypedValue();
                context.getResources().getValue(resId, value, true);
                return value.getFloat();
            }
        }

    }

    /**
     * Formatted literal text is run through Html.fromHtml and flattened to a plain string,
     * dropping the markup; a reference returns the resource string as is.
     */
    public static class HtmlStringReader implements XmlValueReader<String> {

        @Override
        public String read(Context context, XmlResourceParser parser, boolean full) {
            return readHtmlString(context, parser, full);
        }

        public String readHtmlString(Context context, XmlResourceParser parser, boolean full) {
            String keyOrText = readKeyOrText(parser, full);
            int resId = resolveResourceId(context, keyOrText);
            return resId == 0 ? (isFormatted(parser, full) ? Html.fromHtml(keyOrText).toString() : keyOrText) : context.getResources().getString(resId);
        }

    }

    /**
     * References give the resource id itself, not its value; IntegerResReader resolves the value
     * instead.
     */
    public static class IntegerReader implements XmlValueReader<Integer> {

        @Override
        public Integer read(Context context, XmlResourceParser parser, boolean full) {
            return readInteger(context, parser, full);
        }

        public Integer readInteger(Context context, XmlResourceParser parser, boolean full) {
            return Integer.valueOf(readIntegerValue(context, parser, full, false));
        }

    }

    public static class IntegerResReader implements XmlValueReader<Integer> {

        @Override
        public Integer read(Context context, XmlResourceParser parser, boolean full) {
            return readIntegerRes(context, parser, full);
        }

        public Integer readIntegerRes(Context context, XmlResourceParser parser, boolean full) {
            return Integer.valueOf(readIntegerValue(context, parser, full, true));
        }

    }

    /**
     * Returns the raw attribute or text with no resource lookup.
     */
    public static class StringReader implements XmlValueReader<String> {

        @Override
        public String read(Context context, XmlResourceParser parser, boolean full) {
            return readString(context, parser, full);
        }

        public String readString(Context context, XmlResourceParser parser, boolean full) {
            return readKeyOrText(parser, full);
        }

    }

    /**
     * State shared by every builder stage; no stage sets map, so parseMap creates it.
     */
    private static class MapConfig {

        XmlValueReader<Object> keyReader, valueReader;
        Map<Object, Object> map;

        /**
         * Returns null when no parser is available; the parser is closed after a successful parse.
         */
        public Map<Object, Object> load(Context context, int mapXmlResId) throws IOException, XmlPullParserException {
            XmlResourceParser parser = context.getResources().getXml(mapXmlResId);
            Map<Object, Object> loadedMap = null;
            if (parser != null) {
                loadedMap = parse(context, parser);
                parser.close();
            }
            return loadedMap;
        }

        public Map<Object, Object> parse(Context context, XmlResourceParser parser) throws IOException, XmlPullParserException {
            return parseMap(context, parser, keyReader, valueReader, map);
        }

    }

    private static abstract class BuilderBase<T> {

        final MapConfig config;

        private BuilderBase(MapConfig config) {
            this.config = config;
        }

    }

    private abstract static class BuilderRoot {

    }

    abstract static class StageBase<PT, P extends BuilderBase<PT>> extends BuilderRoot {

        final P builder;

        protected StageBase(P builder) {
            this.builder = builder;
        }

    }

    private static abstract class BaseMapBuilder<T, K, V> extends BuilderBase<T> {

        private BaseMapBuilder(MapConfig config) {
            super(config);
        }

        public Map<K, V> load(Context context, int mapXmlResId) throws IOException, XmlPullParserException {
            // Unchecked cast: correct only while the stored readers produce K keys and V values,
            // as the staged builder sets them.
            return (Map<K, V>) config.load(context, mapXmlResId);
        }

    }

    public static class KeyMapBuilder<K> extends BuilderBase<K> {

        private KeyMapBuilder(MapConfig config) {
            super(config);
        }

        KeyMapBuilder<K> setKeyReader(XmlValueReader<K> reader) {
            config.keyReader = (XmlValueReader<Object>) reader;
            return this;
        }

        public ValueStage<K> toValueStage() {
            return new ValueStage<K>(this);
        }

    }

    public static class ValueMapBuilder<K, V> extends BaseMapBuilder<V, K, V> {

        private ValueMapBuilder(KeyMapBuilder<K> builder) {
            super(builder.config);
        }

        ValueMapBuilder<K, V> setValueReader(XmlValueReader<V> reader) {
            config.valueReader = (XmlValueReader<Object>) reader;
            return this;
        }

    }

    /**
     * Entry point of the staged builder: pick a key reader, call toValueStage, pick a value
     * reader, then call load with a map XML resource id.
     */
    public static class MapBuilder extends BuilderRoot {

        public MapBuilder() {}

        public <T> KeyMapBuilder<T> withKeyReader(XmlValueReader<T> reader) {
            return new KeyMapBuilder<T>(new MapConfig()).setKeyReader(reader);
        }

        /**
         * Integer keys pass through IntegerResReader, so "5" gives 5 and an integer resource
         * reference gives its value.
         */
        public KeyMapBuilder<Integer> withIntegerKeys() {
            return withKeyReader(integerResReader);
        }

    }

    public static class ValueStage<P> extends StageBase<P, KeyMapBuilder<P>> {

        ValueStage(KeyMapBuilder<P> builder) {
            super(builder);
        }

        public <T> ValueMapBuilder<P, T> withValueReader(XmlValueReader<T> reader) {
            return new ValueMapBuilder<P, T>(builder).setValueReader(reader);
        }

        /**
         * Values pass through HtmlStringReader, so HTML in the entry text is stripped unless the
         * entry sets formatted to false.
         */
        public ValueMapBuilder<P, String> withStringValues() {
            return withValueReader(htmlStringReader);
        }

    }

}
