/*
 * Maps the view layer's schedule choices one-to-one onto the model's ShowScheduleInfo.ScheduleRule
 * in both directions. It also decides which choices an object kind may offer.
 */
package com.raltania.tablo.viewmodel.common.options.show;

import com.raltania.tablo.model.objects.guide.ShowScheduleInfo;
import com.raltania.tablo.model.objects.paths.ObjectPath;

import java.util.EnumSet;

public enum ShowScheduleRule {

    NONE, NEW, ALL;

    /**
     * The default branch is unreachable while the switch covers all three constants.
     */
    public ShowScheduleInfo.ScheduleRule toApiRule() {
        switch (this) {
            case NONE:
                return ShowScheduleInfo.ScheduleRule.NONE;
            case NEW:
                return ShowScheduleInfo.ScheduleRule.NEW;
            case ALL:
                return ShowScheduleInfo.ScheduleRule.ALL;
            default:
                throw new IllegalArgumentException("Unknown ShowScheduleRule: " + this);
        }
    }

    /**
     * Guide series and sport paths offer ALL and NEW, and every other kind offers only NONE.
     * EnumSet iterates in declaration order, so the first set yields NEW before ALL whatever order
     * of() received.
     */
    public static EnumSet<ShowScheduleRule> optionsForPath(ObjectPath path) {
        switch (path.getKind()) {
            case GUIDE_SERIES:
            case GUIDE_SPORT:
                return EnumSet.of(ALL, NEW);
            default:
                return EnumSet.of(NONE);
        }
    }

    /**
     * A null rule makes the enum switch throw NullPointerException. The default branch is reached
     * only by a model constant other than these three.
     */
    public static ShowScheduleRule from(ShowScheduleInfo.ScheduleRule rule) {
        switch (rule) {
            case NONE:
                return NONE;
            case ALL:
                return ALL;
            case NEW:
                return NEW;
            default:
                throw new IllegalArgumentException("Unknown GuideShow.ScheduleRule: " + rule);
        }
    }
}
