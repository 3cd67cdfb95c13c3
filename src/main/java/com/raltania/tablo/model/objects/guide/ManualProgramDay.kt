/*
 * Represents the seven days of the week as singleton objects, each with a lowercase id that Gson
 * uses as its serialized form. The deserializer maps a JSON string back to a day by matching it
 * against those ids, and the serializer writes the id out. The companion keeps the weekday,
 * weekend and whole-week lists, plus checks that tell whether a selected list of days exactly
 * equals one of those groups.
 */
package com.raltania.tablo.model.objects.guide

import com.google.gson.JsonDeserializer
import com.google.gson.JsonSerializer

sealed class ManualProgramDay {

    object Monday : ManualProgramDay()
    object Tuesday : ManualProgramDay()
    object Wednesday : ManualProgramDay()
    object Thursday : ManualProgramDay()
    object Friday : ManualProgramDay()
    object Saturday : ManualProgramDay()
    object Sunday : ManualProgramDay()

    /**
     * Return the lower case name of the day which is also used as the serialized identifier.
     */
    val id: String
        get() {
            // The when needs no else branch because it covers every sealed subclass. Adding a day
            // means adding a case here and in the deserializer.
            return when(this) {
                Monday -> "monday"
                Tuesday -> "tuesday"
                Wednesday -> "wednesday"
                Thursday -> "thursday"
                Friday -> "friday"
                Saturday -> "saturday"
                Sunday -> "sunday"
            }
        }

    fun isWeekDay(): Boolean {
        return this != Saturday && this != Sunday
    }

    fun isWeekendDay(): Boolean {
        return this == Saturday || this == Sunday
    }

    companion object {

        val weekDays = listOf(Monday, Tuesday, Wednesday, Thursday, Friday)
        val weekendDays = listOf(Saturday, Sunday)
        val entireWeek = weekDays + weekendDays

        /**
         * The size check together with containsAll means exact equality, in any order. For
         * example, Mon through Fri gives true. Mon, Mon, Tue, Wed, Thu has size 5 but lacks
         * Friday, so it gives false. Adding Saturday to the five weekdays makes size 6, which also
         * gives false.
         */
        fun isWeekDays(days: List<ManualProgramDay>): Boolean {
            return days.size == weekDays.size && days.containsAll(weekDays)
        }

        fun isWeekends(days: List<ManualProgramDay>): Boolean {
            return days.size == weekendDays.size && days.containsAll(weekendDays)
        }

        fun isEntireWeek(days: List<ManualProgramDay>): Boolean {
            return days.size == entireWeek.size && days.containsAll(entireWeek)
        }

        @JvmStatic
        val deserializer = JsonDeserializer { element, _, _ ->

            val id = element.asString
            // The input is compared against each object's own id, so the strings live in one
            // place. Any other string, including "Monday" with a capital letter, throws.
            return@JsonDeserializer when (id) {
                Monday.id -> Monday
                Tuesday.id -> Tuesday
                Wednesday.id -> Wednesday
                Thursday.id -> Thursday
                Friday.id -> Friday
                Saturday.id -> Saturday
                Sunday.id -> Sunday
                else -> throw IllegalArgumentException("Unknown ManualProgramDay: '$id'")
            }
        }

        /**
         * Writes the day as its plain id string, which the deserializer above accepts back.
         */
        @JvmStatic
        val serializer = JsonSerializer<ManualProgramDay> { src, _, context ->

            context.serialize(src.id)
        }
    }
}
