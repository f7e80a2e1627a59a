/*
 * Holds fixed, bilingual console setup guides and picks the one for a given model name. Each guide
 * is a model key, a list of items pairing a menu path with the value to set (in English and
 * Spanish), and a note for each language. Callers get a guide from forModel, which maps the name
 * through an alias table before the lookup. They then read its text through value, note and label,
 * which choose the language from the device locale on every call. No state changes after
 * initialization.
 */
package ar.bridalix.diagnostico

import java.util.Locale

// === Console setup guides per model, bilingual (en/es by the device language) ===
object Setup {
    /**
     * The where path is shared by both languages; only the value to set is stored per language,
     * and value() chooses between en and es.
     */
    class Item(val where: String, val en: String, val es: String)
    /**
     * The model string is the key forModel matches exactly. The items are kept in the listed
     * order, so they can be shown as a sequence of settings to check.
     */
    class Guide(val model: String, val items: List<Item>, val noteEn: String, val noteEs: String)

    // Notes shared by several guides.
    private const val SYS_3BYTE_EN =
        "SYSTEM menu: [SHIFT] + [F5 (SYSTEM)], then [F4 (MIDI)]."
    /**
     * This is the Spanish half of the shared note. It is passed together with SYS_3BYTE_EN to the
     * VS-1880 and VS-1680 guides, so note() can pick either one for those two models.
     */
    private const val SYS_3BYTE_ES =
        "Menú SYSTEM: [SHIFT] + [F5 (SYSTEM)] y después [F4 (MIDI)]."

    /**
     * Order matters here. forModel falls back to guides.last(), so the "Other" guide must stay at
     * the end. Because lookup uses firstOrNull, a duplicated model name would hide the later
     * guide. label() also compares against the literal "Other", so that model string must not
     * change.
     */
    val guides = listOf(
        Guide("VS-2480", listOf(
            Item("UTILITY → MIDI → MIDI OUT/THRU", "Out", "Out"),
            Item("UTILITY → MIDI → SysEx.Rx Sw", "On", "On"),
            Item("UTILITY → MIDI → SysEx.Tx Sw", "On", "On"),
            Item("UTILITY → MIDI → MIXER CONTROL TYPE", "Excl (recommended) or C.C., not Off: with Off the console reports nothing from the mixer", "Excl (recomendado) o C.C., no Off: en Off la consola no informa nada del mixer"),
            Item("UTILITY → MIDI → MMC MODE", "MASTER (for the transport step)", "MASTER (para el paso de transporte)"),
            Item("UTILITY → MIDI → DEVICE ID", "Any (17 by default). Write it in the notes", "Cualquiera (17 de fábrica). Anotalo en las notas"),
            Item("UTILITY → SYNC → MIDI OUT SYNC Gen.", "MTC (for the transport step)", "MTC (para el paso de transporte)"),
            Item("UTILITY → SYSTEM → EXT LEVEL METER", "MB24 (for the meters step)", "MB24 (para el paso de medidores)"),
        ), "", ""),
        Guide("VS-2000", listOf(
            Item("MIDI PARAMETER → MIDI OUT/THRU", "Out", "Out"),
            Item("MIDI PARAMETER → SysEx. Rx Sw", "On", "On"),
            Item("MIDI PARAMETER → SysEx. Tx Sw", "On", "On"),
            Item("MIDI PARAMETER → MIXER CONTROL TYPE", "Excl (recommended) or C.C., not Off: with Off the console reports nothing from the mixer", "Excl (recomendado) o C.C., no Off: en Off la consola no informa nada del mixer"),
            Item("MIDI PARAMETER → MMC MODE", "MASTER (for the transport step)", "MASTER (para el paso de transporte)"),
            Item("MIDI PARAMETER → DEVICE ID", "Any (17 by default). Write it in the notes", "Cualquiera (17 de fábrica). Anotalo en las notas"),
            Item("SYNC PARAMETER → MIDI OUT SYNC Gen.", "MTC (for the transport step)", "MTC (para el paso de transporte)"),
        ), "MIDI PARAMETER: hold [SHIFT] and press F4 (UTIL), then F5 (MIDI) (press PAGE if MIDI is not shown). SYNC PARAMETER: from there, F6 (EXIT) and F6 (SYNC).", "MIDI PARAMETER: mantené [SHIFT] y apretá F4 (UTIL), después F5 (MIDI) (si no aparece MIDI, apretá PAGE). SYNC PARAMETER: desde ahí, F6 (EXIT) y F6 (SYNC)."),
        Guide("VS-880EX", listOf(
            Item("SYS MIDI PRM → MIDIThr", "Out", "Out"),
            Item("SYS MIDI PRM → SysEx.Rx / SysEx.Tx", "On / On", "On / On"),
            Item("SYS MIDI PRM → CtrType", "Excl (recommended) or C.C., not Off: with Off the console reports nothing from the mixer", "Excl (recomendado) o C.C., no Off: en Off la consola no informa nada del mixer"),
            Item("SYS MIDI PRM → MMC", "MASTER (for the transport step)", "MASTER (para el paso de transporte)"),
            Item("SYS MIDI PRM → DevID", "Any (17 by default). Write it in the notes", "Cualquiera (17 de fábrica). Anotalo en las notas"),
            Item("SYS Sync/Tempo → Gen.", "MTC (for the transport step)", "MTC (para el paso de transporte)"),
        ), "Press [SYSTEM] several times until \"SYS MIDI PRM ?\" (or \"SYS Sync/Tempo ?\") appears, press [YES], move with PARAMETER [▶▶] and change with the TIME/VALUE dial.", "Apretá [SYSTEM] varias veces hasta que aparezca \"SYS MIDI PRM ?\" (o \"SYS Sync/Tempo ?\"), apretá [YES], pasá de un ajuste a otro con PARAMETER [▶▶] y cambialo con la rueda TIME/VALUE."),
        Guide("VS-1880", listOf(
            Item("SYSTEM → MIDI → MIDI Thru", "OUT", "OUT"),
            Item("SYSTEM → MIDI → SysEx.Rx", "On", "On"),
            Item("SYSTEM → MIDI → SysEx.Tx", "On", "On"),
            Item("SYSTEM → MIDI → Control Type", "Excl (recommended) or C.C., not Off: with Off the console reports nothing from the mixer", "Excl (recomendado) o C.C., no Off: en Off la consola no informa nada del mixer"),
            Item("SYSTEM → MIDI → MMC Mode", "Master (for the transport step)", "Master (para el paso de transporte)"),
            Item("SYSTEM → MIDI → Device ID", "Any (17 by default). Write it in the notes", "Cualquiera (17 de fábrica). Anotalo en las notas"),
            Item("SYSTEM → MIDI → MIDI Model ID", "VS-1880", "VS-1880"),
            Item("[SHIFT] + [EXT SYNC] → Sync Gen.", "MTC (for the transport step)", "MTC (para el paso de transporte)"),
        ), SYS_3BYTE_EN, SYS_3BYTE_ES),
        Guide("VS-1824", listOf(
            Item("SYSTEM → MIDI → MIDI Thru", "OUT", "OUT"),
            Item("SYSTEM → MIDI → SysEx.Rx", "On", "On"),
            Item("SYSTEM → MIDI → SysEx.Tx", "On", "On"),
            Item("SYSTEM → MIDI → Control Type", "Excl (recommended) or C.C., not Off: with Off the console reports nothing from the mixer", "Excl (recomendado) o C.C., no Off: en Off la consola no informa nada del mixer"),
            Item("SYSTEM → MIDI → MMC Mode", "Master (for the transport step)", "Master (para el paso de transporte)"),
            Item("SYSTEM → MIDI → Device ID", "Any (17 by default). Write it in the notes", "Cualquiera (17 de fábrica). Anotalo en las notas"),
            Item("SYSTEM → MIDI → MIDI Model ID", "VS-1880 (with VS-1680, tracks 17-18 are not reported)", "VS-1880 (con VS-1680 no se informan las pistas 17-18)"),
            Item("[SHIFT] + [EXT SYNC] → Sync Gen.", "MTC (for the transport step)", "MTC (para el paso de transporte)"),
        ), "", ""),
        Guide("VS-1680", listOf(
            Item("SYSTEM → MIDI → MIDI Thru", "OUT", "OUT"),
            Item("SYSTEM → MIDI → SysEx.Rx", "On", "On"),
            Item("SYSTEM → MIDI → SysEx.Tx", "On", "On"),
            Item("SYSTEM → MIDI → Control Type", "Excl (recommended) or C.C., not Off: with Off the console reports nothing from the mixer", "Excl (recomendado) o C.C., no Off: en Off la consola no informa nada del mixer"),
            Item("SYSTEM → MIDI → MMC Mode", "Master (for the transport step)", "Master (para el paso de transporte)"),
            Item("SYSTEM → MIDI → Device ID", "Any (17 by default). Write it in the notes", "Cualquiera (17 de fábrica). Anotalo en las notas"),
            Item("[SHIFT] + [EXT SYNC] → Sync Gen.", "MTC (for the transport step)", "MTC (para el paso de transporte)"),
        ), SYS_3BYTE_EN, SYS_3BYTE_ES),
        Guide("Other", listOf(
            Item("MIDI menu (SYSTEM or UTILITY) → MIDI OUT / THRU", "Out (not Thru)", "Out (no Thru)"),
            Item("MIDI menu → System Exclusive Rx / Tx", "On / On", "On / On"),
            Item("MIDI menu → Mixer Control Type", "Excl (recommended) or C.C., not Off: with Off the console reports nothing from the mixer", "Excl (recomendado) o C.C., no Off: en Off la consola no informa nada del mixer"),
            Item("MIDI menu → Device ID", "Write it in the notes", "Anotalo en las notas"),
            Item("Sync menu → MIDI sync output", "MTC, if your console has it", "MTC, si tu consola lo tiene"),
        ), "Names vary between models: look for them in the MIDI chapter of your Owner's Manual. If you can't find one, leave it and write it in the notes.", "Los nombres cambian según el modelo: buscalos en el capítulo MIDI del manual. Si no encontrás alguno, dejalo y anotalo en las notas."),
    )

    // Model names that use another model's guide.
    private val alias = mapOf("VS-R880" to "VS-880EX")

    /**
     * This is a getter, so the language is read from Locale.getDefault() on every access rather
     * than fixed at startup. Only the language code is compared, so Spanish regional locales such
     * as es-AR or es-ES all give Spanish, and every other language gives English.
     */
    val es get() = Locale.getDefault().language == "es"

    /**
     * Only the value text is localized. The where path in an Item is returned to callers as it
     * stands, whatever the language.
     */
    fun value(i: Item) = if (es) i.es else i.en
    /**
     * The text follows the same language rule as value(), using the guide's noteEs or noteEn
     * field.
     */
    fun note(g: Guide) = if (es) g.noteEs else g.noteEn
    /**
     * Real model names are shown unchanged in both languages. Only the fallback guide gets a
     * translated label, so "Other" appears as "Otra" on a Spanish device.
     */
    fun label(g: Guide) = if (g.model == "Other") (if (es) "Otra" else "Other") else g.model

    // Resolves to the matching guide; without a match, it falls back to the last one ("Other").
    fun forModel(name: String): Guide {
        // The alias is applied before the lookup, so "VS-R880" resolves to "VS-880EX" and gets
        // that guide. A name not in the map passes through unchanged.
        val resolved = alias[name] ?: name
        // Matching is exact and case-sensitive. "VS-1880" finds its own guide, but "vs-1880" or an
        // unlisted model such as "VS-2400" finds nothing and receives the "Other" guide.
        return guides.firstOrNull { it.model == resolved } ?: guides.last()
    }
}
