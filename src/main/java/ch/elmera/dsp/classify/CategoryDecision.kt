package ch.elmera.dsp.classify

/**
 * Entscheid eines Klassifikator-Fensters: die App-Kategorie und ihr Score. [from] ordnet die
 * Rohlabels (AudioSet-Namen) den Kategorien zu; Labels ohne Kategorie zählen nicht.
 */
data class CategoryDecision(val category: String, val score: Double) {
    companion object {
        const val MIN_SCORE = 0.3

        val LABEL_CATEGORIES: Map<String, String> = mapOf(
            "Motorcycle" to "loud_vehicle",
            "Race car, auto racing" to "loud_vehicle",
            "Truck" to "loud_vehicle",
            "Car" to "road_traffic",
            "Traffic noise, roadway noise" to "road_traffic",
            "Train" to "rail_tram",
            "Rail transport" to "rail_tram",
            "Tram" to "rail_tram",
            "Aircraft" to "aircraft",
            "Jet engine" to "aircraft",
            "Helicopter" to "aircraft",
            "Jackhammer" to "construction",
            "Drill" to "construction",
            "Power tool" to "construction",
        )

        /** Die Kategorie mit der höchsten Score-Summe ihrer Labels, ab [MIN_SCORE]; sonst null. */
        fun from(top: List<LabelScore>): CategoryDecision? =
            top.mapNotNull { s -> LABEL_CATEGORIES[s.label]?.let { it to s.score.toDouble() } }
                .groupBy({ it.first }, { it.second })
                .map { (cat, scores) -> CategoryDecision(cat, scores.sum()) }
                .maxByOrNull { it.score }
                ?.takeIf { it.score >= MIN_SCORE }
    }
}
