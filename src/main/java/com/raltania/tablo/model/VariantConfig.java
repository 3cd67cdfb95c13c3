/*
 * Each method returns a newly built behaviour object that fixes one aspect of how the model acts,
 * such as activation, menus, name resolution, scheduling, servers, firmware upgrades, setup, WAMP
 * remote connection and playback. All methods are static and take no input, so each call gives the
 * same choices. currentVariant reports the variant the rest of the model can branch on, here
 * always CLIENT.
 */
package com.raltania.tablo.model;

import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.variants.ActivationBehaviour;
import com.raltania.tablo.model.variants.MenuBehaviour;
import com.raltania.tablo.model.variants.PlayerBehaviour;
import com.raltania.tablo.model.variants.ResolutionBehaviour;
import com.raltania.tablo.model.variants.SchedulingBehaviour;
import com.raltania.tablo.model.variants.ServerBehaviour;
import com.raltania.tablo.model.variants.SetupBehaviour;
import com.raltania.tablo.model.variants.TabloVariant;
import com.raltania.tablo.model.variants.UpgradeFirmwareBehaviour;
import com.raltania.tablo.model.variants.WAMPRemoteConnectBehaviour;

/**
 * This class configures behaviour of the model based on the compile-time variant of
 * the application.
 */
public final class VariantConfig {

    public static ActivationBehaviour getActivationBehaviour() {
        // A new instance is built on every call, so callers never share one behaviour object.
        return new ActivationBehaviour.PreviousTablo();
    }

    public static MenuBehaviour getMenuBehaviour() {
        return new MenuBehaviour.Full();
    }

    public static ResolutionBehaviour getResolutionBehaviour() {
        return new ResolutionBehaviour.BongourAndAssociationServer();
    }

    public static SchedulingBehaviour getSchedulingBehaviour() {
        // ReadWrite is the scheduling choice for this variant.
        return new SchedulingBehaviour.ReadWrite();
    }

    public static ServerBehaviour getServerBehaviour() {
        // The remote server behaviour is given two accepted products, plain TABLO and TABLO_HDMI.
        return new ServerBehaviour.RemoteServer(ServerInfo.Product.TABLO, ServerInfo.Product.TABLO_HDMI);
    }

    public static UpgradeFirmwareBehaviour getUpgradeFirmwareBehaviour() {
        return new UpgradeFirmwareBehaviour.Upgradable();
    }

    public static SetupBehaviour getSetupBehaviour() {
        return new SetupBehaviour.SetupSupported();
    }

    public static WAMPRemoteConnectBehaviour getWAMPRemoteConnectBehaviour() {
        return new WAMPRemoteConnectBehaviour.WAMPRemoteConnectSupported();
    }

    public static PlayerBehaviour getPlayerBehaviour() {
        return new PlayerBehaviour.ExoPlayer();
    }

    public static TabloVariant currentVariant() {
        // Always CLIENT for this variant, matching the fixed behaviour choices above.
        return TabloVariant.CLIENT;
    }
}
