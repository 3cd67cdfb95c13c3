/*
 * Supplies an RxJava Function that rebuilds a FulfilledSectionedList. The new list keeps only
 * sections with at least one object, in their original order and with the same object class.
 */
package com.raltania.tablo.model.api.sanitizers;

import com.google.common.collect.Lists;
import com.raltania.tablo.model.api.data.sectioned.FulfilledSection;
import com.raltania.tablo.model.api.data.sectioned.FulfilledSectionedList;
import com.raltania.tablo.model.objects.types.ObjectType;

import io.reactivex.rxjava3.functions.Function;

import java.util.List;

public final class SectionedListSanitizer {

    public static <Key, Value extends ObjectType> Function<FulfilledSectionedList<Key, Value>, FulfilledSectionedList<Key, Value>> removeNullAndEmptySections() {
        return list -> {
            final List<FulfilledSection<Key, Value>> goodSections = Lists.newArrayList();

            for (FulfilledSection<Key, Value> section : list.getSections()) {
                // A section whose object list is null or empty is dropped; the null check comes
                // first so size() is never called on null.
                if (section.getObjects() != null && section.getObjects().size() >= 1) {
                    goodSections.add(section);
                }
            }

            return new FulfilledSectionedList<>(goodSections, list.getObjectClass());
        };
    }
}
