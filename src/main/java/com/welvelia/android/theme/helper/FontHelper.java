package com.welvelia.android.theme.helper;

import pt.meo.android.smarthome.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.theme.config.Features;

import java.util.Locale;

/**
 * Helper pour les polices et transformation de texte.
 */
public class FontHelper {
    /**
     * Logger
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(FontHelper.class);

    ///////////////////////////////////////////////////////////////////////////
    // Font providers
    ///////////////////////////////////////////////////////////////////////////

    public interface FontProvider {
        /**
         * Retourne une FontEntry associée à une valeur de l'attribut theme:font, ou null si elle n'est pas disponible.
         */
        FontEntry get(int fontAttrIndex);
    }

    /**
     * Informations sur une police
     */
    public static final class FontEntry {
        /**
         * Valeur de "theme:font".
         */
        public final int index;
        /**
         * Chemin du fichier dans les assets.
         */
        public final String assetPath;
        /**
         * Instance mise en cache.
         */
        public Typeface typeface = null;

        public FontEntry(String assetPath, int index) {
            // When built from assets, index equals the entry's position in the fonts array.
            this.index = index;
            this.assetPath = assetPath;
        }
    }

    /**
     * Cache des informations sur les polices
     */
    private static FontEntry[] fonts = null;

    /**
     * Alternative pour charger les polices :
     * - par défaut, les caractéristiques sont lues dans les assets
     * - si ce champ n'est pas null, les caractéristiques des polices sont obtenues à partir du fournisseur.
     */
    public static FontProvider fontProvider = null;

    ///////////////////////////////////////////////////////////////////////
    // AllCaps
    ///////////////////////////////////////////////////////////////////////

    /**
     * TransformationMethod pour afficher du texte en majuscules.
     *
     * Le passage en majuscules prend en compte la langue courante.
     */
    public static class AllCapsTransformation implements TransformationMethod {
        public AllCapsTransformation(Context context) {
        }

        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            if (source != null) {
                return ThemeTextStyle.toUpperCaseKeepingSpans(source);
            }
            return null;
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Stylisation
    ///////////////////////////////////////////////////////////////////////

    /**
     * Permet l'application d'un style (police, style de texte, majuscules) sur le texte.
     */
    public static class ThemeTextStyle {
        /**
         * Style de police (textStyle). La valeur est -1 si aucun n'a été trouvé.
         */
        private int textStyle = -1;

        /**
         * Indicateur de majuscules
         */
        private boolean allCaps = false;

        /**
         * Indicateur que le style n'est pas encore défini (pour la récupération du premier style stylable)
         */
        private boolean styleUnset = true;

        /**
         * Fonte utilisée.
         */
        private FontEntry font = null;

        /**
         * Mémorisation du premier stylable trouvé
         */
        private void applyStyle(int style) {
            if (Features.debugEnabled) {
            }
            // The first value other than -1 wins, and later calls are ignored. Calls with -1 never
            // consume the slot.
            if ((style != -1) && styleUnset) {
                styleUnset = false;
                textStyle = style;
            }
        }

        /**
         * Analyse un objet TypedArray avec l'attribut theme:Text
         */
        private void readAttributes(Context context, TypedArray array) {
            // AllCaps
            this.allCaps = array.getBoolean(R.styleable.ThemeText_themeAllCaps, false);

            // TextAppearance
            int textAppearance = array.getResourceId(R.styleable.ThemeText_android_textAppearance, -1);
            // Applied before the textAppearance style, so a textStyle set directly on the view
            // overrides the appearance's style.
            applyStyle(array.getInteger(R.styleable.ThemeText_android_textStyle, -1));
            if (textAppearance != -1) {
                TypedArray arrayTextAppearance = context.obtainStyledAttributes(null, R.styleable.ThemeTextAppearance, 0, textAppearance);
                applyStyle(arrayTextAppearance.getInteger(R.styleable.ThemeTextAppearance_android_textStyle, -1));
                // Recycled right after the single read. The TypedArray must not be used
                // afterwards.
                arrayTextAppearance.recycle();
            }

            // -1 means the attribute is absent, and for that value getFontEntry returns null.
            int fontAttrIndex = array.getInt(R.styleable.ThemeText_themeFont, -1);
            if (Features.debugEnabled) {
            }
            // The provider is consulted first, with assets as the fallback. Without a provider, a
            // font already set by an earlier call is kept.
            if (FontHelper.fontProvider != null) {
                font = FontHelper.fontProvider.get(fontAttrIndex);
            }
            if (Features.debugEnabled) {
            }
            if (font == null) {
                font = getFontEntry(context, fontAttrIndex);
            }
            if (Features.debugEnabled) {
            }
        }

        /**
         * Passe le texte en majuscules en conservant les spans.
         */
        private static CharSequence toUpperCaseKeepingSpans(CharSequence source) {
            if (Features.debugEnabled) {
            }
            CharSequence result;
            if (source instanceof Spanned) {
                Spanned wrapper = (Spanned)source;
                // All spans are reattached to the upper-cased copy at their original start, end
                // and flags.
                Object[] spans = wrapper.getSpans(0, wrapper.length(), Object.class);

                SpannableString spannableString = new SpannableString(wrapper.toString().toUpperCase(Locale.getDefault()));
                result = spannableString;
                for (Object span : spans) {
                    if (Features.debugEnabled) {
                    }
                    spannableString.setSpan(span, wrapper.getSpanStart(span), wrapper.getSpanEnd(span), wrapper.getSpanFlags(span));
                }
            }
            else {
                // Unspanned input comes back as a plain String.
                result = source.toString().toUpperCase(Locale.getDefault());
            }
            return result;
        }

        ///////////////////////////////////////////////////////////////////////////
        // Utilisation
        ///////////////////////////////////////////////////////////////////////////

        @Override
        public String toString() {
            return "";
        }

        /**
         * Applique le style contenu dans cet objet au texte spécifié.
         */
        public CharSequence transform(CharSequence text) {
            // Only upper-cases when allCaps was read as true. Null text is returned as is.
            if (allCaps && text != null) {
                return toUpperCaseKeepingSpans(text);
            } else {
                return text;
            }
        }

        /**
         * Ajout du style par le style
         */
        public void applyFromStyle(Context context, int style) {
            // Repeated apply calls accumulate: allCaps is overwritten each time, while textStyle
            // keeps the first value found.
            TypedArray array = context.obtainStyledAttributes(style, R.styleable.ThemeText);
            readAttributes(context, array);
            array.recycle();
        }

        /**
         * Ajout du style par les attributs
         */
        public void applyFromAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ThemeText, defStyleAttr, 0);
            readAttributes(context, array);
            array.recycle();
        }

        /**
         * Applique le texte à la vue.
         */
        public void applyTo(Context context, TextView view) {
            if (Features.debugEnabled) {
            }
            // Si pas de font, on force le provider par défaut
            if (font == null || font.index == 0) {
                // With no font, or font index 0, the asset entry is chosen by normalized style.
                // For example, unset (-1) selects fonts[0] and BOLD (1) selects fonts[1].
                font = getFontEntry(context, normalizeStyle(textStyle));
            }

            applyFontEntry(view, font, textStyle);
            if (allCaps) {
                // Applied as a transformation, so the stored text keeps its original case.
                view.setTransformationMethod(new AllCapsTransformation(context));
            }
        }

        /**
         * Applique le texte à la vue.
         */
        public void applyTo(TextView view, Typeface defaultTypeface, int defaultStyle) {
            // Records defaultStyle only if no style was found earlier; the font is applied with
            // the recorded style.
            applyStyle(defaultStyle);
            if (Features.debugEnabled) {
            }
            applyFont(view, defaultTypeface, textStyle);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Utilisation
    ///////////////////////////////////////////////////////////////////////

    /**
     * Charge une police depuis ses assets.
     *
     * @param context Le contexte.
     * @param entry Les informations sur la police.
     * @return Le Typeface demandé, chargé ou sorti du cache.
     */
    public static Typeface loadTypeface(Context context, FontEntry entry) {
        if (Features.debugEnabled) {
        }
        // The loaded typeface is cached on the entry, so the asset is read only on first use.
        Typeface typeface = entry.typeface;
        if (typeface == null) {
            if (Features.debugEnabled) {
            }
            typeface = Typeface.createFromAsset(context.getAssets(), entry.assetPath);
            entry.typeface = typeface;
            if (Features.debugEnabled) {
            }
        }
        return typeface;
    }

    /**
     * Retourne à partir des assets la police associée à un index.
     *
     * @param context Le contexte.
     * @param index Valeur de "theme:font".
     * @return Les informations sur la police, où null si elle n'est pas disponible.
     */
    public static FontEntry getFontEntry(Context context, int index) {
        ensureFontsLoaded(context);
        // Any index outside the asset list, including -1, returns null.
        if ((index >= 0) && (index < fonts.length)) {
            return fonts[index];
        }
        if (Features.debugEnabled) {
        }
        return null;
    }

    /**
     * Copie les informations sur les polices depuis les ressources si elles n'ont pas encore été chargées.
     *
     * @param context Le contexte.
     */
    private synchronized static void ensureFontsLoaded(Context context) {
        if (Features.debugEnabled) {
        }
        // Built once per process from the string array. Entry i holds asset path i and index i,
        // and later resource changes are not reflected. synchronized keeps concurrent first calls
        // from building it twice.
        if (fonts == null) {
            String[] fontAssets = context.getResources().getStringArray(R.array.theme_font_assets);
            fonts = new FontEntry[fontAssets.length];
            for (int i = 0; i < fontAssets.length; i++) {
                fonts[i] = new FontEntry(fontAssets[i], i);
            }
        }
    }

    /**
     * Définit la police d'un TextView à partir de son index, en conservant le style courant.
     *
     * @param view TextView à modifier.
     * @param fontIndex index de "theme:font" de la police à appliquer.
     */
    public static void setFont(TextView view, int fontIndex, int defaultStyle) {
        if (Features.debugEnabled) {
        }
        // If fontIndex is out of range, typeface is null and applyFont picks a font by style
        // instead.
        Typeface typeface = getTypeface(view.getContext(), fontIndex);
        applyFont(view, typeface, defaultStyle);
    }

    /**
     * Définit la police d'un TextView, en conservant le style.
     *
     * @param view TextView à modifier.
     * @param typeface Police à appliquer.
     * @param textStyle Style de la police.
     */
    public static void applyFont(TextView view, Typeface typeface, int textStyle) {
        TextPaint paint = view.getPaint();

        if (Features.debugEnabled) {
        }

        // Only the style bits the typeface lacks are synthesized. For example, textStyle
        // BOLD_ITALIC (3) on a BOLD typeface (1) gives need = 3 & ~1 = 2, so the text is skewed
        // but not faked bold.
        if (textStyle >= 0) {
            if (typeface == null) {
                // A missing typeface is replaced by the asset font for the style.
                typeface = getTypefaceForStyle(view.getContext(), textStyle);
            }
            view.setTypeface(typeface);
            int style = (typeface != null ? typeface.getStyle() : 0);
            int need = textStyle & ~style;
            if (Features.debugEnabled) {
            }
            paint.setFakeBoldText((need & Typeface.BOLD) != 0);
            paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        }
        else {
            // A negative style clears any synthesized bold and skew, and the typeface is set as
            // given.
            paint.setFakeBoldText(false);
            paint.setTextSkewX(0);
            view.setTypeface(typeface);
        }
        // Subpixel positioning is added in both branches.
        view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    /**
     * Normalise la valeur d'un style pour la convertir en {0, 1, 2, 3} pour bold/italic.
     *
     * @param textStyle Le style à normaliser.
     * @return La valeur normalisée, ou 0 si la valeur d'origine n'est pas reconnue.
     */
    private static int normalizeStyle(int textStyle) {
        int style;
        // For example, -1 or any combination not listed maps to 0.
        switch (textStyle) {
            case Typeface.BOLD:
                style = Typeface.BOLD;
                break;
            case Typeface.ITALIC:
                style = Typeface.ITALIC;
                break;
            case Typeface.BOLD_ITALIC:
                style = Typeface.BOLD_ITALIC;
                break;
            default:
                style = 0;
                break;
        }
        return style;
    }

    /**
     * Obtient le Typeface d'une police dont l'index est spécifié.
     *
     * @param context Le contexte
     * @param fontIndex Index de la police (cf.value de "theme:font").
     * @return La police trouvée, ou null si elle n'a pas été trouvée.
     */
    public static Typeface getTypeface(Context context, int fontIndex) {
        Typeface typeface;
        FontEntry entry = getFontEntry(context, fontIndex);
        if (entry != null) {
            typeface = loadTypeface(context, entry);
        }
        else {
            if (Features.debugEnabled) {
            }
            typeface = null;
        }
        return typeface;
    }

    /**
     * Applique une police à une TextView.
     *
     * @param view TextView cible de la police.
     * @param entry Entrée de type FontEntry pour la police.
     */
    private static void applyFontEntry(TextView view, FontEntry entry, int textStyle) {
        if (Features.debugEnabled) {
        }
        applyFont(view, loadTypeface(view.getContext(), entry), textStyle);
    }

    /**
     * Obtient une police correspondante à un style spécifié.
     *
     * @param context Le contexte.
     * @param textStyle Le style de la police.
     * @return Police correspondante au style demandé, ou l'absence de police s'il n'a pas été trouvé.
     */
    public static Typeface getTypefaceForStyle(Context context, int textStyle) {
        // An unknown style normalizes to 0, so fonts[0] is used.
        FontEntry entry = getFontEntry(context, normalizeStyle(textStyle));
        return entry == null ? null : loadTypeface(context, entry);
    }
}
