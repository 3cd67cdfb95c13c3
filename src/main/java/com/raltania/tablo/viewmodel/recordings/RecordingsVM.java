/*
 * View model for the recordings screen that turns a fixed sub menu list into a stream of Loading,
 * Error or Ready states. The state source takes the default option list from ContentSources and
 * drops loading values. It maps each remaining value to Error or Ready, converts a thrown stream
 * error into an Error state, and suppresses repeated equal states. Reload signals come from the
 * APIProvider's didOpen stream. APIProvider separates the view model from the Tablo;
 * createProvider builds one that reaches the Tablo through a TabloProvider.
 */
package com.raltania.tablo.viewmodel.recordings;

import com.google.common.collect.Lists;
import com.raltania.tablo.model.config.ClientFeature;
import com.raltania.tablo.model.objects.server.ServerInfo;
import com.raltania.tablo.model.pvr.Tablo;
import com.raltania.tablo.viewmodel.common.StatefulViewModel;
import com.raltania.tablo.viewmodel.common.TabloProvider;
import com.raltania.tablo.viewmodel.common.exceptions.UserException;
import com.raltania.tablo.viewmodel.common.exceptions.UserExceptions;
import com.raltania.tablo.viewmodel.leanback.guide.GuideSubMenuOption;
import com.raltania.tablo.viewmodel.leanback.submenu.SubMenuOption;
import com.raltania.tablo.viewmodel.localization.LocalizedString;
import com.raltania.tablo.viewmodel.types.Loaded;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;

import java.util.List;

public final class RecordingsVM extends StatefulViewModel<RecordingsVM.State> {
  /**
   * These ID strings are what each GuideSubMenuOption below carries, so callers can compare a
   * selected option by ID.
   */
  public static final String OPTION_ID_ALL = "RecordingsVM.OPTION_ID_ALL";
  public static final String OPTION_ID_TV_SHOWS = "RecordingsVM.OPTION_ID_TV_SHOWS";
  public static final String OPTION_ID_MOVIES = "RecordingsVM.OPTION_ID_MOVIES";
  public static final String OPTION_ID_SPORTS = "RecordingsVM.OPTION_ID_SPORTS";
  public static final String OPTION_ID_RECENT = "RecordingsVM.OPTION_ID_RECENT";

  public static final SubMenuOption OPTION_ALL = new GuideSubMenuOption(OPTION_ID_ALL, new LocalizedString("All"));
  public static final SubMenuOption OPTION_TV_SHOWS = new GuideSubMenuOption(OPTION_ID_TV_SHOWS, new LocalizedString("TV Shows"));
  public static final SubMenuOption OPTION_MOVIES = new GuideSubMenuOption(OPTION_ID_MOVIES, new LocalizedString("Movies"));
  public static final SubMenuOption OPTION_SPORTS = new GuideSubMenuOption(OPTION_ID_SPORTS, new LocalizedString("Sports"));
  public static final SubMenuOption OPTION_RECENT = new GuideSubMenuOption(OPTION_ID_RECENT, new LocalizedString("Recent"));

  /**
   * Display order is All, Recent, TV Shows, Movies, Sports, unlike the declaration order above;
   * this list is what ContentSources emits and what Ready ends up holding.
   */
  public static final List<SubMenuOption> DEFAULT_SUB_MENU_OPTION_LIST = Lists.newArrayList(OPTION_ALL, OPTION_RECENT, OPTION_TV_SHOWS, OPTION_MOVIES, OPTION_SPORTS);

  private final RecordingsVM.APIProvider mApi;

  /**
   * Convenience constructor that wraps the TabloProvider with createProvider; the other
   * constructor accepts any APIProvider implementation.
   */
  public RecordingsVM(final TabloProvider tabloProvider) {
    this(APIProvider.createProvider(tabloProvider));
  }

  public RecordingsVM(final RecordingsVM.APIProvider apiProvider) {
      mApi = apiProvider;
  }

  @Override
  protected Observable<State> onCreateStateSource() {
    // The filter removes every value still loading, so map only sees error or loaded values.
    return ContentSources.subscribeSubMenuOptions(mApi)
            .filter(SubMenuOptionsloaded -> !SubMenuOptionsloaded.isLoading())
            .map(setting -> {
              if (setting.isLoading()) {
                return new State.Loading();
              } else if (setting.isError()) {
               // A Loaded error becomes an Error state carrying the same UserException.
               final UserException error = setting.getError();
               return new State.Error(error);
              }
              // Only a loaded value reaches here, so getValue returns the option list that the
              // Ready state wraps.
              final List<SubMenuOption> subMenuOptionList = setting.getValue();
              final RecordingsViewData recordingsViewData = new RecordingsViewData(subMenuOptionList);
              return new State.Ready(recordingsViewData);
            })
            .onErrorReturn(error -> new State.Error(UserExceptions.fromException(error)))
            .distinctUntilChanged();
  }

  @Override
  protected Observable<Object> onCreateStateReloader() {
    // Hands the API's didOpen stream over unchanged; its items are typed Object, so only the fact
    // that something was emitted is used.
    return mApi.didOpen();
  }

  public static abstract class State {
    /**
     * The private constructor limits subclasses to the nested Loading, Error and Ready types.
     */
    private State() {}

    /**
     * Indicates that the view data is still loading
     */
    public static final class Loading  extends State {}

    /**
     * Indicates aggregate error state
     */
    public static final  class Error extends State {
      private final UserException mError;

      /**
       * Constructor for the error state of the view model state
       * @param error UserException
       */
      public Error(final UserException error) {
        mError = error;
      }

      /**
       * Obtain the UserException
       * @return UserException
       */
      public UserException getError() {
        return mError;
      }

      @Override
      public boolean equals(final Object o) {
        if (this == o) {
          return true;
        }

        if (o == null || getClass() != o.getClass()) {
          return false;
        }

        Error error = (Error) o;

        return mError.equals(error.mError);
      }

      @Override
      public int hashCode() {
        return mError.hashCode();
      }
    }

    /**
     * Indicates readiness
     */
    public static final class Ready extends State {
      private final RecordingsViewData mViewData;

      /**
       * Constructor for ready state of the recordings VM State
       * @param viewData RecordingsViewData
       */
      public Ready(final RecordingsViewData viewData) {
        mViewData = viewData;
      }

      /**
       * Get the view data for the view model
       * @return RecordingsViewData
       */
      public RecordingsViewData getViewData() {
        return mViewData;
      }

      @Override
      public boolean equals(final Object o) {
        if (this == o) {
          return true;
        }

        if (o == null || getClass() != o.getClass()) {
          return false;
        }

        Ready ready = (Ready) o;

        return mViewData.equals(ready.mViewData);
      }

      @Override
      public int hashCode() {
        return mViewData.hashCode();
      }
    }
  }

  /**
   * The set of functions that the RecordingsVM requires to operate.
   */
  public static abstract class APIProvider {

    /**
     * Creates an APIProvider backed by the Tablo of the given TabloProvider.
     *
     * @param tabloProvider the TabloProvider
     * @return APIProvider
     */
    public static APIProvider createProvider(final TabloProvider tabloProvider) {
      return new APIProvider() {
        @Override
        public Observable<Object> didOpen() {
          // The Tablo obtained from the provider is flat-mapped to that Tablo's own didOpen
          // stream.
          return tabloProvider.getTablo().flatMapObservable(new Function<Tablo, ObservableSource<Object>>() {
            @Override
            public ObservableSource<Object> apply(final Tablo tablo) {
              return tablo.didOpen();
            }
          });

        }

        @Override
        public Observable<Boolean> subscribeClientFeatureEnabled(final ClientFeature clientFeature) {
          return tabloProvider.getTablo().flatMapObservable(new Function<Tablo, ObservableSource<Boolean>>() {
            @Override
            public ObservableSource<Boolean> apply(final Tablo tablo) {
              // Each ServerInfo emitted maps to one Boolean, so the result can change if the
              // server reports a different version.
              return tablo.getAPI().getServerInfo().map(new Function<ServerInfo, Boolean>() {
                @Override
                public Boolean apply(final ServerInfo serverInfo) {
                  // Compute is the clientFeature enabled based on tablo's software version
                  return clientFeature.isEnabledForServerVersion(serverInfo.getVersion());
                }
              });
            }
          });
        }
      };
    }

    /**
     * Any APIProvider must supply this stream; RecordingsVM uses it as its state reloader.
     */
    public abstract Observable<Object> didOpen();

    /**
     * Required of every implementation; the result is true when the feature is enabled for the
     * connected server.
     */
    public abstract Observable<Boolean> subscribeClientFeatureEnabled(final ClientFeature clientFeature);
  }
}
