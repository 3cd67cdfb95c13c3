/*
 * Account option that holds whatever state the caller passes in, named by a fixed constant.
 */
package com.raltania.tablo.model.objects.account.options

class CommercialSkipOption(override val state: AccountOption.State) : AccountOption() {
    companion object {
        const val NAME = "comskip"
    }
}
