/*
 * Builds the app's dependency graph with Dagger: a Factory turns an SdkComponent into
 * AppComponentImpl, whose initialize wires providers for workbox and workbox-message data sources,
 * repositories, background-worker factories and view models, pulling context, coroutine objects
 * and SDK clients from the SdkComponent on demand. Four child factories (session chat, fragments,
 * activities, services) hand each child the parent instance, and the children read the parent's
 * provider fields directly, so parent singletons are shared by every child. Injection methods then
 * push these objects into the application, fragments, activities and services through their member
 * injectors. Providers wrapped in DoubleCheck hand out one instance per owning component; every
 * other provider runs its factory or SdkComponent method again on each get().
 */
package com.renvevex.lime.di;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.work.WorkManager;

import com.google.common.collect.ImmutableMap;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.LimeApp_MembersInjector;
import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.controllers.AppMainScreen_MembersInjector;
import com.renvevex.lime.controllers.ClientActivity;
import com.renvevex.lime.controllers.ClientActivity_MembersInjector;
import com.renvevex.lime.controllers.LimeSingleActivity;
import com.renvevex.lime.controllers.LimeSingleActivity_MembersInjector;
import com.renvevex.lime.controllers.LimeSingleViewModel;
import com.renvevex.lime.controllers.LimeSingleViewModel_Factory;
import com.renvevex.lime.controllers.image_resize.ImageResizeViewModel;
import com.renvevex.lime.controllers.image_resize.ImageResizeViewModel_Factory;
import com.renvevex.lime.controllers.image_resize.ImageResizeViewModel_Factory_Impl;
import com.renvevex.lime.controllers.post_call_workbox.WorkboxLoadingActivity;
import com.renvevex.lime.controllers.post_call_workbox.WorkboxLoadingActivity_MembersInjector;
import com.renvevex.lime.controllers.post_call_workbox.WorkboxLoadingViewModel;
import com.renvevex.lime.controllers.post_call_workbox.WorkboxLoadingViewModel_Factory;
import com.renvevex.lime.controllers.post_call_workbox.WorkboxLoadingViewModel_Factory_Impl;
import com.renvevex.lime.controllers.welcome.HLWelcomeFragment;
import com.renvevex.lime.controllers.welcome.HLWelcomeFragment_MembersInjector;
import com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkActivity;
import com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkActivity_MembersInjector;
import com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkViewModel;
import com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkViewModel_Factory;
import com.renvevex.lime.controllers.workbox.WorkboxAndKnowledgeLinkViewModel_Factory_Impl;
import com.renvevex.lime.customfields.storage.CustomFieldsHolder;
import com.renvevex.lime.customfields.storage.CustomFieldsHolderImpl;
import com.renvevex.lime.customfields.storage.CustomFieldsHolderImpl_Factory;
import com.renvevex.lime.data.database.AppDatabase;
import com.renvevex.lime.data.di.DatabaseModule_ProvidesDatabaseFactory;
import com.renvevex.lime.fragments.PersonalContactCollectionFragment;
import com.renvevex.lime.fragments.PersonalContactCollectionFragment_MembersInjector;
import com.renvevex.lime.fragments.SendIndirectInviteFragment;
import com.renvevex.lime.fragments.SendIndirectInviteFragment_MembersInjector;
import com.renvevex.lime.fragments.StandardPostCallFragment;
import com.renvevex.lime.fragments.StandardPostCallFragment_MembersInjector;
import com.renvevex.lime.fragments.workbox.active.ActiveWorkboxListFragment;
import com.renvevex.lime.fragments.workbox.active.ActiveWorkboxListFragment_MembersInjector;
import com.renvevex.lime.fragments.workbox.active.ActiveWorkboxListViewModel;
import com.renvevex.lime.fragments.workbox.active.ActiveWorkboxListViewModel_Factory;
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatFragment;
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatFragment_MembersInjector;
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatViewModel;
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatViewModel_Factory;
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatViewModel_Factory_Impl;
import com.renvevex.lime.fragments.workbox.chat.model.WorkboxMessageMapper;
import com.renvevex.lime.fragments.workbox.chat.model.WorkboxMessageMapper_Factory;
import com.renvevex.lime.fragments.workbox.details.WorkboxDetailsFragment;
import com.renvevex.lime.fragments.workbox.details.WorkboxDetailsFragment_MembersInjector;
import com.renvevex.lime.fragments.workbox.details.WorkboxDetailsViewModel;
import com.renvevex.lime.fragments.workbox.details.WorkboxDetailsViewModel_Factory;
import com.renvevex.lime.fragments.workbox.details.WorkboxDetailsViewModel_Factory_Impl;
import com.renvevex.lime.fragments.workbox.history.HistoryWorkboxListFragment;
import com.renvevex.lime.fragments.workbox.history.HistoryWorkboxListFragment_MembersInjector;
import com.renvevex.lime.fragments.workbox.history.HistoryWorkboxListViewModel;
import com.renvevex.lime.fragments.workbox.history.HistoryWorkboxListViewModel_Factory;
import com.renvevex.lime.fragments.workbox.media.MediaCache;
import com.renvevex.lime.fragments.workbox.media.MediaCache_Factory;
import com.renvevex.lime.fragments.workbox.media.WorkboxMediaFragment;
import com.renvevex.lime.fragments.workbox.media.WorkboxMediaFragment_MembersInjector;
import com.renvevex.lime.fragments.workbox.media.WorkboxMediaViewModel;
import com.renvevex.lime.fragments.workbox.media.WorkboxMediaViewModel_Factory;
import com.renvevex.lime.fragments.workbox.media.WorkboxMediaViewModel_Factory_Impl;
import com.renvevex.lime.fragments.workbox.select.SelectWorkboxFragment;
import com.renvevex.lime.fragments.workbox.select.SelectWorkboxFragment_MembersInjector;
import com.renvevex.lime.fragments.workbox.select.SelectWorkboxViewModel;
import com.renvevex.lime.fragments.workbox.select.SelectWorkboxViewModel_Factory;
import com.renvevex.lime.fragments.workbox.select.SelectWorkboxViewModel_Factory_Impl;
import com.renvevex.lime.fragments.workbox.workbox.WorkboxDisplayFragment;
import com.renvevex.lime.fragments.workbox.workbox.WorkboxDisplayFragment_MembersInjector;
import com.renvevex.lime.fragments.workbox.workbox.WorkboxDisplayViewModel;
import com.renvevex.lime.fragments.workbox.workbox.WorkboxDisplayViewModel_Factory;
import com.renvevex.lime.fragments.workbox.workbox.WorkboxDisplayViewModel_Factory_Impl;
import com.renvevex.lime.fragments.workbox.workbox.participants.WorkboxParticipantsFragment;
import com.renvevex.lime.fragments.workbox.workbox.participants.WorkboxParticipantsFragment_MembersInjector;
import com.renvevex.lime.fragments.workbox.workbox.participants.WorkboxParticipantsViewModel;
import com.renvevex.lime.fragments.workbox.workbox.participants.WorkboxParticipantsViewModel_Factory;
import com.renvevex.lime.fragments.workbox.workbox.participants.WorkboxParticipantsViewModel_Factory_Impl;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.InviteWorkboxParticipantFragment;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.InviteWorkboxParticipantFragment_MembersInjector;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.InviteWorkboxParticipantViewModel;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.InviteWorkboxParticipantViewModel_Factory;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.InviteWorkboxParticipantViewModel_Factory_Impl;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.external.InviteWorkboxExternalParticipantFragment;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.external.InviteWorkboxExternalParticipantFragment_MembersInjector;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.external.InviteWorkboxExternalParticipantViewModel;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.external.InviteWorkboxExternalParticipantViewModel_Factory;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.external.InviteWorkboxExternalParticipantViewModel_Factory_Impl;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.internal.InviteWorkboxInternalParticipantFragment;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.internal.InviteWorkboxInternalParticipantFragment_MembersInjector;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.internal.InviteWorkboxInternalParticipantViewModel;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.internal.InviteWorkboxInternalParticipantViewModel_Factory;
import com.renvevex.lime.fragments.workbox.workbox.participants.add.internal.InviteWorkboxInternalParticipantViewModel_Factory_Impl;
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient;
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxMessagesClient;
import com.renvevex.lime.hlsdk.di.LimeViewModelFactory;
import com.renvevex.lime.hlsdk.di.SdkComponent;
import com.renvevex.lime.hlsdk.message.LoadMessageRepository;
import com.renvevex.lime.hlsdk.message.ResourceRepository;
import com.renvevex.lime.hlsdk.message.SendMessageRepository;
import com.renvevex.lime.hlsdk.message.galdr.GaldrChatDataSource;
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSource;
import com.renvevex.lime.hlsdk.misc.LocalFileCache;
import com.renvevex.lime.hlsdk.misc.PictureWorker;
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;
import com.renvevex.lime.hlsdk.models.galdr.GaldrChatManagerFacade;
import com.renvevex.lime.message.ChatDeleteRepository;
import com.renvevex.lime.message.SessionChatFragment;
import com.renvevex.lime.message.SessionChatFragment_MembersInjector;
import com.renvevex.lime.message.SessionChatViewModel;
import com.renvevex.lime.message.SessionChatViewModel_Factory;
import com.renvevex.lime.message.SessionChatViewModel_Factory_Impl;
import com.renvevex.lime.message.di.GaldrMessageModule_GetGaldrResourceRepositoryFactory;
import com.renvevex.lime.message.di.GaldrMessageModule_ProvideChatDeleteRepositoryFactory;
import com.renvevex.lime.message.di.GaldrMessageModule_ProvideGaldrLoadMessageRepositoryFactory;
import com.renvevex.lime.message.di.GaldrMessageModule_ProvideGaldrNetworkRepositoryFactory;
import com.renvevex.lime.message.di.SessionData;
import com.renvevex.lime.message.di.SessionMessageComponent;
import com.renvevex.lime.misc.field_bit.HLWorkboxManager;
import com.renvevex.lime.misc.field_bit.HLWorkboxManager_Factory;
import com.renvevex.lime.services.BallyhooService;
import com.renvevex.lime.services.BallyhooService_MembersInjector;
import com.renvevex.lime.services.FcmListenerService;
import com.renvevex.lime.services.FcmListenerService_MembersInjector;
import com.renvevex.lime.services.WorkboxEventsProcessor;
import com.renvevex.lime.services.WorkboxEventsProcessor_Factory;
import com.renvevex.lime.viewmodels.AppMainScreenViewModel;
import com.renvevex.lime.viewmodels.AppMainScreenViewModel_Factory;
import com.renvevex.lime.workbox.WorkboxRepository;
import com.renvevex.lime.workbox.WorkboxRepositoryImpl;
import com.renvevex.lime.workbox.WorkboxRepositoryImpl_Factory;
import com.renvevex.lime.workbox.data.WorkboxLocalDataSource;
import com.renvevex.lime.workbox.data.WorkboxLocalDataSourceImpl;
import com.renvevex.lime.workbox.data.WorkboxLocalDataSourceImpl_Factory;
import com.renvevex.lime.workbox.data.WorkboxNetworkDataSource;
import com.renvevex.lime.workbox.data.WorkboxNetworkDataSourceImpl;
import com.renvevex.lime.workbox.data.WorkboxNetworkDataSourceImpl_Factory;
import com.renvevex.lime.workbox.di.WorkerModule_ProvidesWorkManagerFactory;
import com.renvevex.lime.workbox.util.WorkboxSettingHolderImpl;
import com.renvevex.lime.workbox.util.WorkboxSettingHolderImpl_Factory;
import com.renvevex.lime.workbox.util.WorkboxSettingsHolder;
import com.renvevex.lime.workbox.worker.GetAllWorkboxesWorker;
import com.renvevex.lime.workbox.worker.GetAllWorkboxesWorker_Factory;
import com.renvevex.lime.workbox.worker.GetAllWorkboxesWorker_Factory_Impl;
import com.renvevex.lime.workbox.worker.UpdateSingleWorkboxWorker;
import com.renvevex.lime.workbox.worker.UpdateSingleWorkboxWorker_Factory;
import com.renvevex.lime.workbox.worker.UpdateSingleWorkboxWorker_Factory_Impl;
import com.renvevex.lime.workbox.worker.procedures.ForwardProcedureToWorkboxWorker;
import com.renvevex.lime.workbox.worker.procedures.ForwardProcedureToWorkboxWorker_Factory;
import com.renvevex.lime.workbox.worker.procedures.ForwardProcedureToWorkboxWorker_Factory_Impl;
import com.renvevex.lime.workbox.worker.procedures.UpdateProcedureStateWorker;
import com.renvevex.lime.workbox.worker.procedures.UpdateProcedureStateWorker_Factory;
import com.renvevex.lime.workbox.worker.procedures.UpdateProcedureStateWorker_Factory_Impl;
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository;
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepositoryImpl;
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepositoryImpl_Factory;
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesLocalDataSource;
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesLocalDataSourceImpl;
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesLocalDataSourceImpl_Factory;
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesNetworkDataSource;
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesNetworkDataSourceImpl;
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesNetworkDataSourceImpl_Factory;
import com.renvevex.lime.workboxmessages.worker.DeleteWorkboxMessageWorker;
import com.renvevex.lime.workboxmessages.worker.DeleteWorkboxMessageWorker_Factory;
import com.renvevex.lime.workboxmessages.worker.DeleteWorkboxMessageWorker_Factory_Impl;
import com.renvevex.lime.workboxmessages.worker.SendWorkboxMessageWorker;
import com.renvevex.lime.workboxmessages.worker.SendWorkboxMessageWorker_Factory;
import com.renvevex.lime.workboxmessages.worker.SendWorkboxMessageWorker_Factory_Impl;
import com.renvevex.lime.workboxmessages.worker.UploadAWSS3Worker;
import com.renvevex.lime.workboxmessages.worker.UploadAWSS3Worker_Factory;
import com.renvevex.lime.workboxmessages.worker.UploadAWSS3Worker_Factory_Impl;
import com.renvevex.lime.worker.LimeWorkerFactory;
import com.renvevex.lime.worker.workers.UpdateWorkspaceWorkboxesInfoWorker;
import com.renvevex.lime.worker.workers.UpdateWorkspaceWorkboxesInfoWorker_Factory;
import com.renvevex.lime.worker.workers.UpdateWorkspaceWorkboxesInfoWorker_Factory_Impl;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

/**
 * Holds no state of its own; factory() is the only way in. The suppressed warnings cover the raw
 * Provider casts used below to bind implementation providers to interface-typed fields.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DaggerAppComponent {
  // Private so the graph can only be built through factory().
  private DaggerAppComponent() {
  }

  // Returns a new Factory on every call, and each create on it builds a separate graph with its
  // own memoized objects, for example its own AppDatabase, so two calls give two unrelated sets of
  // singletons.
  public static AppComponent.Factory factory() {
    return new Factory();
  }

  // Has no fields; all state lives in the AppComponentImpl it creates.
  private static final class Factory implements AppComponent.Factory {
    @Override
    public AppComponent create(SdkComponent coreComponent) {
      // Rejects a null SdkComponent at creation with NullPointerException, instead of letting the
      // first provider get() fail later somewhere deep in the graph.
      Preconditions.checkNotNull(coreComponent);
      return new AppComponentImpl(coreComponent);
    }
  }

  // Root component: owns every app-wide provider and serves as parent to all four child component
  // types. The fields are filled only by initialize, so none of them may be read before the
  // constructor returns.
  private static final class AppComponentImpl implements AppComponent {
    /**
     * Self-reference handed to each child factory, which is how child components reach this
     * object's provider fields and its sdkComponent.
     */
    private final AppComponentImpl appComponentImpl = this;

    /**
     * Kept so injection methods can call applicationRepository() on the SDK directly; those calls
     * are not cached and happen once per injected object.
     */
    private final SdkComponent sdkComponent;

    /**
     * Not memoized here: each get() asks the SdkComponent again. It feeds the network and local
     * data sources, the workbox-list worker, the manager, the events processor and several view
     * models.
     */
    private Provider<HLWorkboxClient> hlWorkboxClientProvider;

    /**
     * Unscoped implementation factory; its only consumer is the DoubleCheck wrapper below, so
     * nothing outside the wrapper ever builds a second instance from it.
     */
    private Provider<WorkboxNetworkDataSourceImpl> workboxNetworkDataSourceImplProvider;

    /**
     * Interface-typed, memoized view of the implementation above; everything that needs the
     * network data source goes through this field and so shares one instance per component.
     */
    private Provider<WorkboxNetworkDataSource> bindWorkboxNetworkDataSourceProvider;

    /**
     * Forwards to SdkComponent.context() on each get(); it feeds the database, WorkManager,
     * settings holder, custom-fields holder, media cache and several view models.
     */
    private Provider<Context> contextProvider;

    /**
     * Memoized so the workbox and workbox-message local data sources both read the same
     * AppDatabase instance.
     */
    private Provider<AppDatabase> providesDatabaseProvider;

    /**
     * Same implementation/interface pattern as the data sources: the implementation provider is
     * wrapped once and only the wrapper is used by consumers.
     */
    private Provider<CustomFieldsHolderImpl> customFieldsHolderImplProvider;

    private Provider<CustomFieldsHolder> bindCustomFieldsHolderProvider;

    private Provider<WorkboxLocalDataSourceImpl> workboxLocalDataSourceImplProvider;

    private Provider<WorkboxLocalDataSource> bindWorkboxLocalDataSourceProvider;

    /**
     * Not memoized: each get() calls the module method with the current context, so repositories,
     * view models and workers each receive what that call returns.
     */
    private Provider<WorkManager> providesWorkManagerProvider;

    /**
     * Settings holder built from the context; the memoized binding below is shared by the
     * repository and the workbox-list worker.
     */
    private Provider<WorkboxSettingHolderImpl> workboxSettingHolderImplProvider;

    private Provider<WorkboxSettingsHolder> bindWorkboxSettingHolderProvider;

    /**
     * Scope supplied by the SdkComponent; used by the repository, the manager, the events
     * processor and the select-workbox view model.
     */
    private Provider<CoroutineScope> externalScopeProvider;

    /**
     * Dispatcher supplied by the SdkComponent; shared by the workbox repository and the three
     * session repositories that take it.
     */
    private Provider<CoroutineDispatcher> ioDispathcherProvider;

    /**
     * Six-input implementation factory; only the memoized wrapper below is handed out, making
     * WorkboxRepository the single hub used by workers, view models and getWorkboxRepository().
     */
    private Provider<WorkboxRepositoryImpl> workboxRepositoryImplProvider;

    private Provider<WorkboxRepository> bindWorkboxRepositoryProvider;

    /**
     * Kept as the concrete factory type because the matching createFactoryProvider call accepts
     * exactly this type; it holds providers, not instances, so its dependencies are resolved only
     * when a worker is actually built.
     */
    private GetAllWorkboxesWorker_Factory getAllWorkboxesWorkerProvider;

    /**
     * Provider of the assisted factory that LimeWorkerFactory calls to create this worker with its
     * runtime arguments; the seven other worker pairs below follow the same two-step pattern.
     */
    private Provider<GetAllWorkboxesWorker.Factory> getAllWorkboxesFactoryProvider;

    /**
     * SDK messages client; used by both the messages network data source and the messages
     * repository itself.
     */
    private Provider<HLWorkboxMessagesClient> hlWorkboxMessagesClientProvider;

    private Provider<WorkboxMessagesNetworkDataSourceImpl> workboxMessagesNetworkDataSourceImplProvider;

    private Provider<WorkboxMessagesNetworkDataSource> bindWorkboxMessagesNetworkDataSourceProvider;

    private Provider<WorkboxMessagesLocalDataSourceImpl> workboxMessagesLocalDataSourceImplProvider;

    private Provider<WorkboxMessagesLocalDataSource> bindWorkboxMessagesLocalDataSourceProvider;

    private Provider<WorkboxMessagesRepositoryImpl> workboxMessagesRepositoryImplProvider;

    private Provider<WorkboxMessagesRepository> bindWorkboxMessagesRepositoryProvider;

    /**
     * Send-message worker factory depends only on the memoized messages repository, so every send
     * worker shares that repository.
     */
    private SendWorkboxMessageWorker_Factory sendWorkboxMessageWorkerProvider;

    private Provider<SendWorkboxMessageWorker.Factory> sendWorkboxMessageFactoryProvider;

    private UploadAWSS3Worker_Factory uploadAWSS3WorkerProvider;

    private Provider<UploadAWSS3Worker.Factory> uploadAWSS3FactoryProvider;

    private ForwardProcedureToWorkboxWorker_Factory forwardProcedureToWorkboxWorkerProvider;

    private Provider<ForwardProcedureToWorkboxWorker.Factory> forwardProcedureToWorkboxFactoryProvider;

    private UpdateProcedureStateWorker_Factory updateProcedureStateWorkerProvider;

    private Provider<UpdateProcedureStateWorker.Factory> updateProcedureStateFactoryProvider;

    private DeleteWorkboxMessageWorker_Factory deleteWorkboxMessageWorkerProvider;

    private Provider<DeleteWorkboxMessageWorker.Factory> deleteWorkboxMessageFactoryProvider;

    private UpdateSingleWorkboxWorker_Factory updateSingleWorkboxWorkerProvider;

    private Provider<UpdateSingleWorkboxWorker.Factory> updateSingleWorkboxFactoryProvider;

    private UpdateWorkspaceWorkboxesInfoWorker_Factory updateWorkspaceWorkboxesInfoWorkerProvider;

    private Provider<UpdateWorkspaceWorkboxesInfoWorker.Factory> updateWorkspaceWorkboxesInfoFactoryProvider;

    /**
     * SDK picture worker, unscoped here; used by the manager, the image-resize view model, and the
     * display, chat and select view models.
     */
    private Provider<PictureWorker> pictureWorkerProvider;

    /**
     * Memoized so the instance injected into the application is the only events processor in this
     * component.
     */
    private Provider<WorkboxEventsProcessor> workboxEventsProcessorProvider;

    private Provider<AppNameRepository> applicationRepositoryProvider;

    /**
     * Memoized like the events processor; the application receives the single instance.
     */
    private Provider<HLWorkboxManager> hLWorkboxManagerProvider;

    /**
     * This and the next three SDK pass-throughs are read only by SessionMessageComponentImpl,
     * which wires them into its per-session repositories.
     */
    private Provider<GaldrNetworkDataSource> galdrNetworkDataSourceProvider;

    private Provider<LocalFileCache> localFileCacheProvider;

    private Provider<GaldrChatDataSource> galdrChatDataSourceProvider;

    private Provider<GaldrChatManagerFacade> galdrChatManagerFacadeProvider;

    /**
     * The four view-model providers from here down are unscoped, so each get() builds a new view
     * model; they are only reached through the map built in mapOfClassOfAndProviderOfViewModel.
     */
    private Provider<ActiveWorkboxListViewModel> activeWorkboxListViewModelProvider;

    private Provider<HistoryWorkboxListViewModel> historyWorkboxListViewModelProvider;

    private Provider<AppMainScreenViewModel> appMainScreenViewModelProvider;

    private Provider<LimeSingleViewModel> limeSingleViewModelProvider;

    /**
     * Unscoped; its one consumer in this component is the MediaCache binding, which is memoized,
     * so the client factory runs when that cache is first built.
     */
    private Provider<OkHttpClient> getCustomHttpClientProvider;

    /**
     * Memoized so the chat and media view models in every fragment component share one cache.
     */
    private Provider<MediaCache> mediaCacheProvider;

    /**
     * Stores the SDK reference before initialize runs; initialize itself reads only its parameter,
     * so both refer to the same object.
     */
    private AppComponentImpl(SdkComponent coreComponent) {
      this.sdkComponent = coreComponent;
      initialize(coreComponent);

    }

    /**
     * Builds a fresh LimeWorkerFactory on every call and resolves all eight assisted worker
     * factories at once; it is called from injectLimeApp, so one is created per application
     * injection.
     */
    private LimeWorkerFactory limeWorkerFactory() {
      return new LimeWorkerFactory(getAllWorkboxesFactoryProvider.get(), sendWorkboxMessageFactoryProvider.get(), uploadAWSS3FactoryProvider.get(), forwardProcedureToWorkboxFactoryProvider.get(), updateProcedureStateFactoryProvider.get(), deleteWorkboxMessageFactoryProvider.get(), updateSingleWorkboxFactoryProvider.get(), updateWorkspaceWorkboxesInfoFactoryProvider.get());
    }

    /**
     * Only these four classes can be looked up through LimeViewModelFactory; view models with
     * assisted factories are served by their own Factory providers instead. The raw casts let a
     * provider of one view-model type sit in a map of javax.inject.Provider<ViewModel>, which
     * generics would reject. ImmutableMap.of throws IllegalArgumentException on a repeated key, so
     * a new entry needs a distinct class.
     */
    private Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>> mapOfClassOfAndProviderOfViewModel(
        ) {
      return ImmutableMap.<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>of(ActiveWorkboxListViewModel.class, ((Provider) activeWorkboxListViewModelProvider), HistoryWorkboxListViewModel.class, ((Provider) historyWorkboxListViewModelProvider), AppMainScreenViewModel.class, ((Provider) appMainScreenViewModelProvider), LimeSingleViewModel.class, ((Provider) limeSingleViewModelProvider));
    }

    /**
     * Each call builds a new map and a new LimeViewModelFactory, so every injected fragment or
     * activity gets its own factory object, while the providers inside it are the shared, unscoped
     * ones above.
     */
    private LimeViewModelFactory limeViewModelFactory() {
      return new LimeViewModelFactory(mapOfClassOfAndProviderOfViewModel());
    }

    /**
     * Order is load-bearing: each factory captures the provider fields as they are at that moment,
     * so a field read before the line that assigns it would be captured as null and fail with
     * NullPointerException on the first get(). For example, the workbox repository wrapper must be
     * set before the five worker factories that take it.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SdkComponent coreComponent) {
      // Pure pass-through; no SDK call happens until some consumer asks for the client.
      this.hlWorkboxClientProvider = new HlWorkboxClientProvider(coreComponent);
      // Raw implementation provider; it is consumed only by the DoubleCheck wrapper on the next
      // line.
      this.workboxNetworkDataSourceImplProvider = WorkboxNetworkDataSourceImpl_Factory.create(hlWorkboxClientProvider);
      // DoubleCheck caches the first result with double-checked locking, so even concurrent first
      // calls yield a single instance.
      this.bindWorkboxNetworkDataSourceProvider = DoubleCheck.provider((Provider) workboxNetworkDataSourceImplProvider);
      this.contextProvider = new ContextProvider(coreComponent);
      // The database is built on the first get() from any consumer and then reused for the life of
      // this component.
      this.providesDatabaseProvider = DoubleCheck.provider(DatabaseModule_ProvidesDatabaseFactory.create(contextProvider));
      this.customFieldsHolderImplProvider = CustomFieldsHolderImpl_Factory.create(contextProvider);
      this.bindCustomFieldsHolderProvider = DoubleCheck.provider((Provider) customFieldsHolderImplProvider);
      // Needs the database, the SDK client and the custom-fields holder, which is why those three
      // are assigned above.
      this.workboxLocalDataSourceImplProvider = WorkboxLocalDataSourceImpl_Factory.create(providesDatabaseProvider, hlWorkboxClientProvider, bindCustomFieldsHolderProvider);
      this.bindWorkboxLocalDataSourceProvider = DoubleCheck.provider((Provider) workboxLocalDataSourceImplProvider);
      // Left unscoped; the repository, the messages repository and several view models all take
      // this same provider.
      this.providesWorkManagerProvider = WorkerModule_ProvidesWorkManagerFactory.create(contextProvider);
      this.workboxSettingHolderImplProvider = WorkboxSettingHolderImpl_Factory.create(contextProvider);
      this.bindWorkboxSettingHolderProvider = DoubleCheck.provider((Provider) workboxSettingHolderImplProvider);
      // Both coroutine providers forward to the SDK and must exist before the repository, manager
      // and events-processor lines that take them.
      this.externalScopeProvider = new ExternalScopeProvider(coreComponent);
      this.ioDispathcherProvider = new IoDispathcherProvider(coreComponent);
      // Combines both workbox data sources, WorkManager, settings, scope and dispatcher;
      // everything wired after this point that touches workboxes depends on it.
      this.workboxRepositoryImplProvider = WorkboxRepositoryImpl_Factory.create(bindWorkboxNetworkDataSourceProvider, bindWorkboxLocalDataSourceProvider, providesWorkManagerProvider, bindWorkboxSettingHolderProvider, externalScopeProvider, ioDispathcherProvider);
      this.bindWorkboxRepositoryProvider = DoubleCheck.provider((Provider) workboxRepositoryImplProvider);
      // Takes the repository, the SDK client and the settings holder; the five later workbox
      // workers take only the repository.
      this.getAllWorkboxesWorkerProvider = GetAllWorkboxesWorker_Factory.create(bindWorkboxRepositoryProvider, hlWorkboxClientProvider, bindWorkboxSettingHolderProvider);
      // Wraps the concrete factory into the assisted-factory provider stored for
      // limeWorkerFactory.
      this.getAllWorkboxesFactoryProvider = GetAllWorkboxesWorker_Factory_Impl.createFactoryProvider(getAllWorkboxesWorkerProvider);
      this.hlWorkboxMessagesClientProvider = new HlWorkboxMessagesClientProvider(coreComponent);
      this.workboxMessagesNetworkDataSourceImplProvider = WorkboxMessagesNetworkDataSourceImpl_Factory.create(hlWorkboxMessagesClientProvider);
      this.bindWorkboxMessagesNetworkDataSourceProvider = DoubleCheck.provider((Provider) workboxMessagesNetworkDataSourceImplProvider);
      // Shares the memoized database with the workbox local data source assigned earlier.
      this.workboxMessagesLocalDataSourceImplProvider = WorkboxMessagesLocalDataSourceImpl_Factory.create(providesDatabaseProvider);
      this.bindWorkboxMessagesLocalDataSourceProvider = DoubleCheck.provider((Provider) workboxMessagesLocalDataSourceImplProvider);
      // Messages repository built from both messages data sources, the SDK messages client and
      // WorkManager; the send, upload and delete workers depend on it.
      this.workboxMessagesRepositoryImplProvider = WorkboxMessagesRepositoryImpl_Factory.create(bindWorkboxMessagesNetworkDataSourceProvider, bindWorkboxMessagesLocalDataSourceProvider, hlWorkboxMessagesClientProvider, providesWorkManagerProvider);
      this.bindWorkboxMessagesRepositoryProvider = DoubleCheck.provider((Provider) workboxMessagesRepositoryImplProvider);
      this.sendWorkboxMessageWorkerProvider = SendWorkboxMessageWorker_Factory.create(bindWorkboxMessagesRepositoryProvider);
      this.sendWorkboxMessageFactoryProvider = SendWorkboxMessageWorker_Factory_Impl.createFactoryProvider(sendWorkboxMessageWorkerProvider);
      // The credentials module factory takes no arguments; it is created here and again on the
      // last two lines, each time as its own unscoped factory.
      this.uploadAWSS3WorkerProvider = UploadAWSS3Worker_Factory.create(bindWorkboxMessagesRepositoryProvider, TalsatraModule_BindS3CredentialsProviderFactory.create());
      this.uploadAWSS3FactoryProvider = UploadAWSS3Worker_Factory_Impl.createFactoryProvider(uploadAWSS3WorkerProvider);
      // The next four worker pairs follow the same pattern and all take only the memoized workbox
      // repository, except the delete worker, which takes the messages repository.
      this.forwardProcedureToWorkboxWorkerProvider = ForwardProcedureToWorkboxWorker_Factory.create(bindWorkboxRepositoryProvider);
      this.forwardProcedureToWorkboxFactoryProvider = ForwardProcedureToWorkboxWorker_Factory_Impl.createFactoryProvider(forwardProcedureToWorkboxWorkerProvider);
      this.updateProcedureStateWorkerProvider = UpdateProcedureStateWorker_Factory.create(bindWorkboxRepositoryProvider);
      this.updateProcedureStateFactoryProvider = UpdateProcedureStateWorker_Factory_Impl.createFactoryProvider(updateProcedureStateWorkerProvider);
      this.deleteWorkboxMessageWorkerProvider = DeleteWorkboxMessageWorker_Factory.create(bindWorkboxMessagesRepositoryProvider);
      this.deleteWorkboxMessageFactoryProvider = DeleteWorkboxMessageWorker_Factory_Impl.createFactoryProvider(deleteWorkboxMessageWorkerProvider);
      this.updateSingleWorkboxWorkerProvider = UpdateSingleWorkboxWorker_Factory.create(bindWorkboxRepositoryProvider);
      this.updateSingleWorkboxFactoryProvider = UpdateSingleWorkboxWorker_Factory_Impl.createFactoryProvider(updateSingleWorkboxWorkerProvider);
      this.updateWorkspaceWorkboxesInfoWorkerProvider = UpdateWorkspaceWorkboxesInfoWorker_Factory.create(bindWorkboxRepositoryProvider);
      this.updateWorkspaceWorkboxesInfoFactoryProvider = UpdateWorkspaceWorkboxesInfoWorker_Factory_Impl.createFactoryProvider(updateWorkspaceWorkboxesInfoWorkerProvider);
      // Must be assigned before the manager line, which captures it.
      this.pictureWorkerProvider = new PictureWorkerProvider(coreComponent);
      // Manager depends on the SDK client, scope, context and picture worker; DoubleCheck makes
      // the instance injected into the application the only one.
      this.hLWorkboxManagerProvider = DoubleCheck.provider(HLWorkboxManager_Factory.create(hlWorkboxClientProvider, externalScopeProvider, contextProvider, pictureWorkerProvider));
      // Events processor needs only the scope and the SDK client; memoized for the same reason as
      // the manager.
      this.workboxEventsProcessorProvider = DoubleCheck.provider(WorkboxEventsProcessor_Factory.create(externalScopeProvider, hlWorkboxClientProvider));
      this.applicationRepositoryProvider = new ApplicationRepositoryProvider(coreComponent);
      // These SDK pass-throughs are set here but first used by session components, which read the
      // fields whenever a session component is created later.
      this.galdrNetworkDataSourceProvider = new GaldrNetworkDataSourceProvider(coreComponent);
      this.localFileCacheProvider = new LocalFileCacheProvider(coreComponent);
      this.galdrChatDataSourceProvider = new GaldrChatDataSourceProvider(coreComponent);
      this.galdrChatManagerFacadeProvider = new GaldrChatManagerFacadeProvider(coreComponent);
      // The active and history list view models both take the repository and WorkManager; each
      // get() creates a new instance.
      this.activeWorkboxListViewModelProvider = ActiveWorkboxListViewModel_Factory.create(bindWorkboxRepositoryProvider, providesWorkManagerProvider);
      this.historyWorkboxListViewModelProvider = HistoryWorkboxListViewModel_Factory.create(bindWorkboxRepositoryProvider, providesWorkManagerProvider);
      // Needs the context in addition to the repository and WorkManager.
      this.appMainScreenViewModelProvider = AppMainScreenViewModel_Factory.create(contextProvider, bindWorkboxRepositoryProvider, providesWorkManagerProvider);
      // Depends only on the app-name repository and the context, not on any workbox data.
      this.limeSingleViewModelProvider = LimeSingleViewModel_Factory.create(applicationRepositoryProvider, contextProvider);
      // HTTP client factory fed by the credentials factory; its result is used only inside the
      // media cache below.
      this.getCustomHttpClientProvider = TalsatraModule_GetCustomHttpClientFactory.create(TalsatraModule_BindS3CredentialsProviderFactory.create());
      // Memoized cache built from context, credentials and the client; assigned last because
      // nothing else in this method reads it.
      this.mediaCacheProvider = DoubleCheck.provider(MediaCache_Factory.create(contextProvider, TalsatraModule_BindS3CredentialsProviderFactory.create(), getCustomHttpClientProvider));
    }

    /**
     * Each call returns a new factory bound to this component; the factory itself holds nothing
     * but the parent reference.
     */
    @Override
    public SessionMessageComponent.Factory sessionMessageComponent() {
      return new SessionMessageComponentFactory(appComponentImpl);
    }

    /**
     * New factory per call; every create() on it builds a fresh fragment component with its own
     * view-model factory providers.
     */
    @Override
    public LimeFragmentComponent.Factory limeFragmentComponent() {
      return new LimeFragmentComponentFactory(appComponentImpl);
    }

    /**
     * Same shape as the fragment factory, for activities.
     */
    @Override
    public LimeActivityComponent.Factory limeActivityComponent() {
      return new LimeActivityComponentFactory(appComponentImpl);
    }

    /**
     * Service components hold no providers of their own, so creating them costs only one
     * allocation.
     */
    @Override
    public LimeServiceComponent.Factory limeServiceComponent() {
      return new LimeServiceComponentFactory(appComponentImpl);
    }

    /**
     * Fills the application's fields; calling it again would build another LimeWorkerFactory but
     * reuse the memoized manager and events processor.
     */
    @Override
    public void inject(LimeApp limeApp) {
      injectLimeApp(limeApp);
    }

    /**
     * Returns the memoized repository, the same instance handed to workers, view models and
     * fragments of this component.
     */
    @Override
    public WorkboxRepository getWorkboxRepository() {
      return bindWorkboxRepositoryProvider.get();
    }

    /**
     * Returns the memoized messages repository shared with the send, upload and delete workers.
     */
    @Override
    public WorkboxMessagesRepository getWorkboxChatRepository() {
      return bindWorkboxMessagesRepositoryProvider.get();
    }

    /**
     * The worker factory is built first, then the manager and events processor; the first get() on
     * either memoized provider constructs it, which in turn calls into the SdkComponent.
     */
    private LimeApp injectLimeApp(LimeApp instance) {
      // Resolves all eight assisted worker factories now, although the workers themselves are
      // created only later when LimeWorkerFactory is asked for one.
      LimeApp_MembersInjector.injectLimeWorkerFactory(instance, limeWorkerFactory());
      // First get() here may build the manager; later calls anywhere in this component return the
      // same object.
      LimeApp_MembersInjector.injectWorkboxManager(instance, hLWorkboxManagerProvider.get());
      LimeApp_MembersInjector.injectWorkboxEvensProcessor(instance, workboxEventsProcessorProvider.get());
      return instance;
    }

    /**
     * Adapter that forwards every get() to the SdkComponent without caching; the classes down to
     * GaldrChatManagerFacadeProvider repeat this shape for other SDK accessors.
     */
    private static final class HlWorkboxClientProvider implements Provider<HLWorkboxClient> {
      private final SdkComponent coreComponent;

      HlWorkboxClientProvider(SdkComponent coreComponent) {
        this.coreComponent = coreComponent;
      }

      /**
       * checkNotNullFromComponent throws NullPointerException when the SDK method returns null, so
       * a missing SDK object fails at the point it is requested.
       */
      @Override
      public HLWorkboxClient get() {
        return Preconditions.checkNotNullFromComponent(coreComponent.hlWorkboxClient());
      }
    }

    /**
     * Context adapter; called on each get(), including every time WorkManager or a
     * context-dependent view model is built.
     */
    private static final class ContextProvider implements Provider<Context> {
      private final SdkComponent coreComponent;

      ContextProvider(SdkComponent coreComponent) {
        this.coreComponent = coreComponent;
      }

      @Override
      public Context get() {
        return Preconditions.checkNotNullFromComponent(coreComponent.context());
      }
    }

    /**
     * Scope adapter; each get() returns whatever the SDK's externalScope() returns at that moment.
     */
    private static final class ExternalScopeProvider implements Provider<CoroutineScope> {
      private final SdkComponent coreComponent;

      ExternalScopeProvider(SdkComponent coreComponent) {
        this.coreComponent = coreComponent;
      }

      @Override
      public CoroutineScope get() {
        return Preconditions.checkNotNullFromComponent(coreComponent.externalScope());
      }
    }

    /**
     * Dispatcher adapter, named after the SDK accessor ioDispathcher().
     */
    private static final class IoDispathcherProvider implements Provider<CoroutineDispatcher> {
      private final SdkComponent coreComponent;

      IoDispathcherProvider(SdkComponent coreComponent) {
        this.coreComponent = coreComponent;
      }

      @Override
      public CoroutineDispatcher get() {
        return Preconditions.checkNotNullFromComponent(coreComponent.ioDispathcher());
      }
    }

    /**
     * Adapter for the messages client used by the messages data source and repository.
     */
    private static final class HlWorkboxMessagesClientProvider implements Provider<HLWorkboxMessagesClient> {
      private final SdkComponent coreComponent;

      HlWorkboxMessagesClientProvider(SdkComponent coreComponent) {
        this.coreComponent = coreComponent;
      }

      @Override
      public HLWorkboxMessagesClient get() {
        return Preconditions.checkNotNullFromComponent(coreComponent.hlWorkboxMessagesClient());
      }
    }

    /**
     * Picture-worker adapter, also read by fragment, activity and session components through the
     * parent field.
     */
    private static final class PictureWorkerProvider implements Provider<PictureWorker> {
      private final SdkComponent coreComponent;

      PictureWorkerProvider(SdkComponent coreComponent) {
        this.coreComponent = coreComponent;
      }

      @Override
      public PictureWorker get() {
        return Preconditions.checkNotNullFromComponent(coreComponent.pictureWorker());
      }
    }

    /**
     * Adapter over applicationRepository(); injection methods that need the same object call the
     * SDK directly instead of using this provider.
     */
    private static final class ApplicationRepositoryProvider implements Provider<AppNameRepository> {
      private final SdkComponent coreComponent;

      ApplicationRepositoryProvider(SdkComponent coreComponent) {
        this.coreComponent = coreComponent;
      }

      @Override
      public AppNameRepository get() {
        return Preconditions.checkNotNullFromComponent(coreComponent.applicationRepository());
      }
    }

    /**
     * Network data-source adapter used only by the session repositories.
     */
    private static final class GaldrNetworkDataSourceProvider implements Provider<GaldrNetworkDataSource> {
      private final SdkComponent coreComponent;

      GaldrNetworkDataSourceProvider(SdkComponent coreComponent) {
        this.coreComponent = coreComponent;
      }

      @Override
      public GaldrNetworkDataSource get() {
        return Preconditions.checkNotNullFromComponent(coreComponent.galdrNetworkDataSource());
      }
    }

    /**
     * File-cache adapter; the send and resource repositories of each session take it.
     */
    private static final class LocalFileCacheProvider implements Provider<LocalFileCache> {
      private final SdkComponent coreComponent;

      LocalFileCacheProvider(SdkComponent coreComponent) {
        this.coreComponent = coreComponent;
      }

      @Override
      public LocalFileCache get() {
        return Preconditions.checkNotNullFromComponent(coreComponent.localFileCache());
      }
    }

    /**
     * Chat data-source adapter; the load and delete repositories of each session take it.
     */
    private static final class GaldrChatDataSourceProvider implements Provider<GaldrChatDataSource> {
      private final SdkComponent coreComponent;

      GaldrChatDataSourceProvider(SdkComponent coreComponent) {
        this.coreComponent = coreComponent;
      }

      @Override
      public GaldrChatDataSource get() {
        return Preconditions.checkNotNullFromComponent(coreComponent.galdrChatDataSource());
      }
    }

    /**
     * Facade adapter; only the load-message repository of a session takes it.
     */
    private static final class GaldrChatManagerFacadeProvider implements Provider<GaldrChatManagerFacade> {
      private final SdkComponent coreComponent;

      GaldrChatManagerFacadeProvider(SdkComponent coreComponent) {
        this.coreComponent = coreComponent;
      }

      @Override
      public GaldrChatManagerFacade get() {
        return Preconditions.checkNotNullFromComponent(coreComponent.galdrChatManagerFacade());
      }
    }

    /**
     * Creates one session component per SessionData passed in; holds only the parent reference.
     */
    private static final class SessionMessageComponentFactory implements SessionMessageComponent.Factory {
      private final AppComponentImpl appComponentImpl;

      private SessionMessageComponentFactory(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public SessionMessageComponent create(SessionData session) {
        // Null session is rejected here with NullPointerException before any session repository is
        // wired.
        Preconditions.checkNotNull(session);
        return new SessionMessageComponentImpl(appComponentImpl, session);
      }
    }

    /**
     * One instance per SessionData; its four DoubleCheck repositories are singletons only within
     * this instance, so different sessions never share them, while the SDK-backed providers from
     * the parent are shared.
     */
    private static final class SessionMessageComponentImpl implements SessionMessageComponent {
      private final AppComponentImpl appComponentImpl;

      private final SessionMessageComponentImpl sessionMessageComponentImpl = this;

      /**
       * Always yields the session object this component was created with.
       */
      private Provider<SessionData> sessionDataProvider;

      /**
       * These four memoized repositories are private to this session component.
       */
      private Provider<SendMessageRepository> provideGaldrNetworkRepositoryProvider;

      private Provider<ResourceRepository> getGaldrResourceRepositoryProvider;

      private Provider<LoadMessageRepository> provideGaldrLoadMessageRepositoryProvider;

      private Provider<ChatDeleteRepository> provideChatDeleteRepositoryProvider;

      /**
       * Concrete factory kept so createFactoryProvider can wrap it into the assisted
       * SessionChatViewModel.Factory.
       */
      private SessionChatViewModel_Factory sessionChatViewModelProvider;

      private Provider<SessionChatViewModel.Factory> sessionChatFactoryProvider;

      /**
       * The session is not stored in a field directly; initialize wraps it in an InstanceFactory
       * that the repositories read.
       */
      private SessionMessageComponentImpl(AppComponentImpl appComponentImpl,
          SessionData sessionDataParam) {
        this.appComponentImpl = appComponentImpl;

        initialize(sessionDataParam);

      }

      /**
       * Order matters: the resource repository must be assigned before the load repository, which
       * captures it, and all four before the view-model factory.
       */
      @SuppressWarnings("unchecked")
      private void initialize(final SessionData sessionDataParam) {
        // InstanceFactory returns the same object on every get(); the session was null-checked by
        // the factory.
        this.sessionDataProvider = InstanceFactory.create(sessionDataParam);
        // Send repository built from the session, network data source, picture worker, file cache
        // and dispatcher, all except the session taken from the parent.
        this.provideGaldrNetworkRepositoryProvider = DoubleCheck.provider(GaldrMessageModule_ProvideGaldrNetworkRepositoryFactory.create(sessionDataProvider, appComponentImpl.galdrNetworkDataSourceProvider, appComponentImpl.pictureWorkerProvider, appComponentImpl.localFileCacheProvider, appComponentImpl.ioDispathcherProvider));
        // Resource repository: the same memoized instance goes into the load repository, the view
        // model and the fragment.
        this.getGaldrResourceRepositoryProvider = DoubleCheck.provider(GaldrMessageModule_GetGaldrResourceRepositoryFactory.create(sessionDataProvider, appComponentImpl.galdrNetworkDataSourceProvider, appComponentImpl.localFileCacheProvider, appComponentImpl.ioDispathcherProvider));
        // Load repository reads through the resource repository above plus the chat data source
        // and facade.
        this.provideGaldrLoadMessageRepositoryProvider = DoubleCheck.provider(GaldrMessageModule_ProvideGaldrLoadMessageRepositoryFactory.create(sessionDataProvider, getGaldrResourceRepositoryProvider, appComponentImpl.galdrChatDataSourceProvider, appComponentImpl.galdrChatManagerFacadeProvider));
        // Delete repository needs only the session, the chat data source and the network data
        // source.
        this.provideChatDeleteRepositoryProvider = DoubleCheck.provider(GaldrMessageModule_ProvideChatDeleteRepositoryFactory.create(sessionDataProvider, appComponentImpl.galdrChatDataSourceProvider, appComponentImpl.galdrNetworkDataSourceProvider));
        // View-model factory holding providers for all four session repositories.
        this.sessionChatViewModelProvider = SessionChatViewModel_Factory.create(provideGaldrNetworkRepositoryProvider, getGaldrResourceRepositoryProvider, provideGaldrLoadMessageRepositoryProvider, provideChatDeleteRepositoryProvider);
        // Assisted wrapper; the fragment calls it to create the view model with its runtime
        // arguments.
        this.sessionChatFactoryProvider = SessionChatViewModel_Factory_Impl.createFactoryProvider(sessionChatViewModelProvider);
      }

      @Override
      public void inject(SessionChatFragment fragment) {
        injectSessionChatFragment(fragment);
      }

      /**
       * The resource repository injected here is the memoized one, so the fragment and its view
       * model use the same instance.
       */
      private SessionChatFragment injectSessionChatFragment(SessionChatFragment instance) {
        // Resolves the assisted factory, not the view model, so the view model is created only
        // when the fragment asks for it.
        SessionChatFragment_MembersInjector.injectViewModelFactory(instance, sessionChatFactoryProvider.get());
        SessionChatFragment_MembersInjector.injectResourceRepository(instance, getGaldrResourceRepositoryProvider.get());
        return instance;
      }
    }

    /**
     * Creates fragment components that need no arguments beyond the parent.
     */
    private static final class LimeFragmentComponentFactory implements LimeFragmentComponent.Factory {
      private final AppComponentImpl appComponentImpl;

      private LimeFragmentComponentFactory(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      /**
       * Each call builds a new component and runs its initialize again, producing new factory
       * providers.
       */
      @Override
      public LimeFragmentComponent create() {
        return new LimeFragmentComponentImpl(appComponentImpl);
      }
    }

    /**
     * All dependencies come from the parent; this component only adds assisted factory providers
     * for nine fragment view models, so fragments injected by different instances share the parent
     * singletons but not these factory objects.
     */
    private static final class LimeFragmentComponentImpl implements LimeFragmentComponent {
      private final AppComponentImpl appComponentImpl;

      private final LimeFragmentComponentImpl limeFragmentComponentImpl = this;

      /**
       * Each concrete factory and assisted-factory pair below follows the pattern of the worker
       * pairs in the parent.
       */
      private WorkboxDetailsViewModel_Factory workboxDetailsViewModelProvider;

      private Provider<WorkboxDetailsViewModel.Factory> workboxDetailsFactoryProvider;

      private WorkboxDisplayViewModel_Factory workboxDisplayViewModelProvider;

      private Provider<WorkboxDisplayViewModel.Factory> workboxDisplayFactoryProvider;

      private WorkboxParticipantsViewModel_Factory workboxParticipantsViewModelProvider;

      private Provider<WorkboxParticipantsViewModel.Factory> workboxParticipantsFactoryProvider;

      private InviteWorkboxInternalParticipantViewModel_Factory inviteWorkboxInternalParticipantViewModelProvider;

      private Provider<InviteWorkboxInternalParticipantViewModel.Factory> inviteWorkboxInternalParticipantFactoryProvider;

      /**
       * Unscoped mapper; every chat view model built gets its own mapper instance.
       */
      private Provider<WorkboxMessageMapper> workboxMessageMapperProvider;

      private WorkboxChatViewModel_Factory workboxChatViewModelProvider;

      private Provider<WorkboxChatViewModel.Factory> workboxChatFactoryProvider;

      private SelectWorkboxViewModel_Factory selectWorkboxViewModelProvider;

      private Provider<SelectWorkboxViewModel.Factory> selectWorkboxFactoryProvider;

      private WorkboxMediaViewModel_Factory workboxMediaViewModelProvider;

      private Provider<WorkboxMediaViewModel.Factory> workboxMediaFactoryProvider;

      private InviteWorkboxParticipantViewModel_Factory inviteWorkboxParticipantViewModelProvider;

      private Provider<InviteWorkboxParticipantViewModel.Factory> inviteWorkboxParticipantFactoryProvider;

      private InviteWorkboxExternalParticipantViewModel_Factory inviteWorkboxExternalParticipantViewModelProvider;

      private Provider<InviteWorkboxExternalParticipantViewModel.Factory> inviteWorkboxExternalParticipantFactoryProvider;

      /**
       * initialize runs here, so a component is fully wired as soon as create() returns.
       */
      private LimeFragmentComponentImpl(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;

        initialize();

      }

      /**
       * No ordering issue except that the mapper must be assigned before the chat view-model
       * factory that captures it.
       */
      @SuppressWarnings("unchecked")
      private void initialize() {
        // Details view model takes the repository, the context and WorkManager from the parent.
        this.workboxDetailsViewModelProvider = WorkboxDetailsViewModel_Factory.create(appComponentImpl.bindWorkboxRepositoryProvider, appComponentImpl.contextProvider, appComponentImpl.providesWorkManagerProvider);
        this.workboxDetailsFactoryProvider = WorkboxDetailsViewModel_Factory_Impl.createFactoryProvider(workboxDetailsViewModelProvider);
        // Display view model takes seven parent providers, including both repositories and the
        // app-name repository.
        this.workboxDisplayViewModelProvider = WorkboxDisplayViewModel_Factory.create(appComponentImpl.bindWorkboxRepositoryProvider, appComponentImpl.bindWorkboxMessagesRepositoryProvider, appComponentImpl.providesWorkManagerProvider, appComponentImpl.pictureWorkerProvider, appComponentImpl.applicationRepositoryProvider, appComponentImpl.hlWorkboxClientProvider, appComponentImpl.contextProvider);
        this.workboxDisplayFactoryProvider = WorkboxDisplayViewModel_Factory_Impl.createFactoryProvider(workboxDisplayViewModelProvider);
        this.workboxParticipantsViewModelProvider = WorkboxParticipantsViewModel_Factory.create(appComponentImpl.bindWorkboxRepositoryProvider, appComponentImpl.providesWorkManagerProvider);
        this.workboxParticipantsFactoryProvider = WorkboxParticipantsViewModel_Factory_Impl.createFactoryProvider(workboxParticipantsViewModelProvider);
        this.inviteWorkboxInternalParticipantViewModelProvider = InviteWorkboxInternalParticipantViewModel_Factory.create(appComponentImpl.bindWorkboxRepositoryProvider);
        this.inviteWorkboxInternalParticipantFactoryProvider = InviteWorkboxInternalParticipantViewModel_Factory_Impl.createFactoryProvider(inviteWorkboxInternalParticipantViewModelProvider);
        // Mapper built from the workbox repository; it has to exist before the next line.
        this.workboxMessageMapperProvider = WorkboxMessageMapper_Factory.create(appComponentImpl.bindWorkboxRepositoryProvider);
        // Chat view model combines both repositories, the mapper, SDK client, picture worker, the
        // shared media cache and WorkManager.
        this.workboxChatViewModelProvider = WorkboxChatViewModel_Factory.create(appComponentImpl.bindWorkboxMessagesRepositoryProvider, appComponentImpl.bindWorkboxRepositoryProvider, workboxMessageMapperProvider, appComponentImpl.hlWorkboxClientProvider, appComponentImpl.pictureWorkerProvider, appComponentImpl.mediaCacheProvider, appComponentImpl.providesWorkManagerProvider);
        this.workboxChatFactoryProvider = WorkboxChatViewModel_Factory_Impl.createFactoryProvider(workboxChatViewModelProvider);
        // Select view model is the only fragment view model here that also takes the external
        // scope.
        this.selectWorkboxViewModelProvider = SelectWorkboxViewModel_Factory.create(appComponentImpl.bindWorkboxRepositoryProvider, appComponentImpl.bindWorkboxMessagesRepositoryProvider, appComponentImpl.providesWorkManagerProvider, appComponentImpl.hlWorkboxClientProvider, appComponentImpl.pictureWorkerProvider, appComponentImpl.externalScopeProvider, appComponentImpl.contextProvider);
        this.selectWorkboxFactoryProvider = SelectWorkboxViewModel_Factory_Impl.createFactoryProvider(selectWorkboxViewModelProvider);
        // Media view model needs only the messages repository and the shared media cache.
        this.workboxMediaViewModelProvider = WorkboxMediaViewModel_Factory.create(appComponentImpl.bindWorkboxMessagesRepositoryProvider, appComponentImpl.mediaCacheProvider);
        this.workboxMediaFactoryProvider = WorkboxMediaViewModel_Factory_Impl.createFactoryProvider(workboxMediaViewModelProvider);
        this.inviteWorkboxParticipantViewModelProvider = InviteWorkboxParticipantViewModel_Factory.create(appComponentImpl.bindWorkboxRepositoryProvider);
        this.inviteWorkboxParticipantFactoryProvider = InviteWorkboxParticipantViewModel_Factory_Impl.createFactoryProvider(inviteWorkboxParticipantViewModelProvider);
        this.inviteWorkboxExternalParticipantViewModelProvider = InviteWorkboxExternalParticipantViewModel_Factory.create(appComponentImpl.bindWorkboxRepositoryProvider);
        this.inviteWorkboxExternalParticipantFactoryProvider = InviteWorkboxExternalParticipantViewModel_Factory_Impl.createFactoryProvider(inviteWorkboxExternalParticipantViewModelProvider);
      }

      /**
       * Each inject overload below delegates to a private method that calls the matching member
       * injectors.
       */
      @Override
      public void inject(StandardPostCallFragment fragment) {
        injectStandardPostCallFragment(fragment);
      }

      @Override
      public void inject(PersonalContactCollectionFragment fragment) {
        injectPersonalContactCollectionFragment(fragment);
      }

      @Override
      public void inject(SendIndirectInviteFragment fragment) {
        injectSendIndirectInviteFragment(fragment);
      }

      @Override
      public void inject(HLWelcomeFragment fragment) {
        injectHLWelcomeFragment(fragment);
      }

      @Override
      public void inject(ActiveWorkboxListFragment fragment) {
        injectActiveWorkboxListFragment(fragment);
      }

      @Override
      public void inject(HistoryWorkboxListFragment fragment) {
        injectHistoryWorkboxListFragment(fragment);
      }

      @Override
      public void inject(WorkboxDetailsFragment fragment) {
        injectWorkboxDetailsFragment(fragment);
      }

      @Override
      public void inject(WorkboxDisplayFragment fragment) {
        injectWorkboxDisplayFragment(fragment);
      }

      @Override
      public void inject(WorkboxParticipantsFragment fragment) {
        injectWorkboxParticipantsFragment(fragment);
      }

      @Override
      public void inject(InviteWorkboxInternalParticipantFragment fragment) {
        injectInviteWorkboxInternalParticipantFragment(fragment);
      }

      @Override
      public void inject(WorkboxChatFragment fragment) {
        injectWorkboxChatFragment(fragment);
      }

      @Override
      public void inject(SelectWorkboxFragment fragment) {
        injectSelectWorkboxFragment(fragment);
      }

      @Override
      public void inject(WorkboxMediaFragment fragment) {
        injectWorkboxMediaFragment(fragment);
      }

      @Override
      public void inject(InviteWorkboxParticipantFragment fragment) {
        injectInviteWorkboxParticipantFragment(fragment);
      }

      @Override
      public void inject(InviteWorkboxExternalParticipantFragment fragment) {
        injectInviteWorkboxExternalParticipantFragment(fragment);
      }

      /**
       * The four fragments from here down receive only the app-name repository, fetched from the
       * SDK on each injection without going through a provider.
       */
      private StandardPostCallFragment injectStandardPostCallFragment(
          StandardPostCallFragment instance) {
        StandardPostCallFragment_MembersInjector.injectAppNameRepository(instance, Preconditions.checkNotNullFromComponent(appComponentImpl.sdkComponent.applicationRepository()));
        return instance;
      }

      private PersonalContactCollectionFragment injectPersonalContactCollectionFragment(
          PersonalContactCollectionFragment instance) {
        PersonalContactCollectionFragment_MembersInjector.injectAppNameRepository(instance, Preconditions.checkNotNullFromComponent(appComponentImpl.sdkComponent.applicationRepository()));
        return instance;
      }

      private SendIndirectInviteFragment injectSendIndirectInviteFragment(
          SendIndirectInviteFragment instance) {
        SendIndirectInviteFragment_MembersInjector.injectAppNameRepository(instance, Preconditions.checkNotNullFromComponent(appComponentImpl.sdkComponent.applicationRepository()));
        return instance;
      }

      private HLWelcomeFragment injectHLWelcomeFragment(HLWelcomeFragment instance) {
        HLWelcomeFragment_MembersInjector.injectAppNameRepository(instance, Preconditions.checkNotNullFromComponent(appComponentImpl.sdkComponent.applicationRepository()));
        return instance;
      }

      /**
       * The two list fragments receive a map-based LimeViewModelFactory, whose entries include the
       * active and history list view models.
       */
      private ActiveWorkboxListFragment injectActiveWorkboxListFragment(
          ActiveWorkboxListFragment instance) {
        ActiveWorkboxListFragment_MembersInjector.injectViewModelFactory(instance, appComponentImpl.limeViewModelFactory());
        return instance;
      }

      private HistoryWorkboxListFragment injectHistoryWorkboxListFragment(
          HistoryWorkboxListFragment instance) {
        HistoryWorkboxListFragment_MembersInjector.injectViewModelFactory(instance, appComponentImpl.limeViewModelFactory());
        return instance;
      }

      /**
       * From here down, each fragment receives its assisted factory, so its view model is built by
       * the fragment with runtime arguments instead of through the map.
       */
      private WorkboxDetailsFragment injectWorkboxDetailsFragment(WorkboxDetailsFragment instance) {
        WorkboxDetailsFragment_MembersInjector.injectViewModelFactory(instance, workboxDetailsFactoryProvider.get());
        return instance;
      }

      private WorkboxDisplayFragment injectWorkboxDisplayFragment(WorkboxDisplayFragment instance) {
        WorkboxDisplayFragment_MembersInjector.injectViewModelFactory(instance, workboxDisplayFactoryProvider.get());
        return instance;
      }

      private WorkboxParticipantsFragment injectWorkboxParticipantsFragment(
          WorkboxParticipantsFragment instance) {
        WorkboxParticipantsFragment_MembersInjector.injectViewModelFactory(instance, workboxParticipantsFactoryProvider.get());
        return instance;
      }

      private InviteWorkboxInternalParticipantFragment injectInviteWorkboxInternalParticipantFragment(
          InviteWorkboxInternalParticipantFragment instance) {
        InviteWorkboxInternalParticipantFragment_MembersInjector.injectViewModelFactory(instance, inviteWorkboxInternalParticipantFactoryProvider.get());
        return instance;
      }

      private WorkboxChatFragment injectWorkboxChatFragment(WorkboxChatFragment instance) {
        WorkboxChatFragment_MembersInjector.injectViewModelFactory(instance, workboxChatFactoryProvider.get());
        return instance;
      }

      private SelectWorkboxFragment injectSelectWorkboxFragment(SelectWorkboxFragment instance) {
        SelectWorkboxFragment_MembersInjector.injectViewModelFactory(instance, selectWorkboxFactoryProvider.get());
        return instance;
      }

      private WorkboxMediaFragment injectWorkboxMediaFragment(WorkboxMediaFragment instance) {
        WorkboxMediaFragment_MembersInjector.injectViewModelFactory(instance, workboxMediaFactoryProvider.get());
        return instance;
      }

      private InviteWorkboxParticipantFragment injectInviteWorkboxParticipantFragment(
          InviteWorkboxParticipantFragment instance) {
        InviteWorkboxParticipantFragment_MembersInjector.injectViewModelFactory(instance, inviteWorkboxParticipantFactoryProvider.get());
        return instance;
      }

      /**
       * Uses the SendIndirectInviteFragment injector to fill the app-name repository, then its own
       * injector for the assisted view-model factory.
       */
      private InviteWorkboxExternalParticipantFragment injectInviteWorkboxExternalParticipantFragment(
          InviteWorkboxExternalParticipantFragment instance) {
        // App-name repository comes first, straight from the SDK, as with the other invite
        // fragment.
        SendIndirectInviteFragment_MembersInjector.injectAppNameRepository(instance, Preconditions.checkNotNullFromComponent(appComponentImpl.sdkComponent.applicationRepository()));
        InviteWorkboxExternalParticipantFragment_MembersInjector.injectViewModelFactory(instance, inviteWorkboxExternalParticipantFactoryProvider.get());
        return instance;
      }
    }

    /**
     * Creates activity components that need no arguments beyond the parent.
     */
    private static final class LimeActivityComponentFactory implements LimeActivityComponent.Factory {
      private final AppComponentImpl appComponentImpl;

      private LimeActivityComponentFactory(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public LimeActivityComponent create() {
        return new LimeActivityComponentImpl(appComponentImpl);
      }
    }

    /**
     * Holds assisted factory providers for the three activity view models; all other dependencies
     * come from the parent.
     */
    private static final class LimeActivityComponentImpl implements LimeActivityComponent {
      private final AppComponentImpl appComponentImpl;

      private final LimeActivityComponentImpl limeActivityComponentImpl = this;

      /**
       * Loading view-model pair, fed only by the workbox repository.
       */
      private WorkboxLoadingViewModel_Factory workboxLoadingViewModelProvider;

      private Provider<WorkboxLoadingViewModel.Factory> workboxLoadingFactoryProvider;

      private WorkboxAndKnowledgeLinkViewModel_Factory workboxAndKnowledgeLinkViewModelProvider;

      private Provider<WorkboxAndKnowledgeLinkViewModel.Factory> workboxAndKnowledgeLinkFactoryProvider;

      private ImageResizeViewModel_Factory imageResizeViewModelProvider;

      private Provider<ImageResizeViewModel.Factory> imageResizeFactoryProvider;

      private LimeActivityComponentImpl(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;

        initialize();

      }

      /**
       * Each concrete factory is assigned before the line that wraps it.
       */
      @SuppressWarnings("unchecked")
      private void initialize() {
        // The loading and knowledge-link view models depend only on the workbox repository.
        this.workboxLoadingViewModelProvider = WorkboxLoadingViewModel_Factory.create(appComponentImpl.bindWorkboxRepositoryProvider);
        this.workboxLoadingFactoryProvider = WorkboxLoadingViewModel_Factory_Impl.createFactoryProvider(workboxLoadingViewModelProvider);
        this.workboxAndKnowledgeLinkViewModelProvider = WorkboxAndKnowledgeLinkViewModel_Factory.create(appComponentImpl.bindWorkboxRepositoryProvider);
        this.workboxAndKnowledgeLinkFactoryProvider = WorkboxAndKnowledgeLinkViewModel_Factory_Impl.createFactoryProvider(workboxAndKnowledgeLinkViewModelProvider);
        // Image-resize view model depends only on the picture worker.
        this.imageResizeViewModelProvider = ImageResizeViewModel_Factory.create(appComponentImpl.pictureWorkerProvider);
        this.imageResizeFactoryProvider = ImageResizeViewModel_Factory_Impl.createFactoryProvider(imageResizeViewModelProvider);
      }

      /**
       * Each inject overload delegates to the private method that fills that activity's fields.
       */
      @Override
      public void inject(ClientActivity activity) {
        injectClientActivity(activity);
      }

      @Override
      public void inject(AppMainScreen activity) {
        injectAppMainScreen(activity);
      }

      @Override
      public void inject(WorkboxLoadingActivity activity) {
        injectWorkboxLoadingActivity(activity);
      }

      @Override
      public void inject(WorkboxAndKnowledgeLinkActivity activity) {
        injectWorkboxAndKnowledgeLinkActivity(activity);
      }

      @Override
      public void inject(LimeSingleActivity activity) {
        injectLimeSingleActivity(activity);
      }

      /**
       * ClientActivity only needs the app-name repository from the SDK.
       */
      private ClientActivity injectClientActivity(ClientActivity instance) {
        ClientActivity_MembersInjector.injectAppNameRepository(instance, Preconditions.checkNotNullFromComponent(appComponentImpl.sdkComponent.applicationRepository()));
        return instance;
      }

      /**
       * The ClientActivity injector fills the app-name field, then the map-based factory is added;
       * the main-screen view model is one of its four entries.
       */
      private AppMainScreen injectAppMainScreen(AppMainScreen instance) {
        ClientActivity_MembersInjector.injectAppNameRepository(instance, Preconditions.checkNotNullFromComponent(appComponentImpl.sdkComponent.applicationRepository()));
        AppMainScreen_MembersInjector.injectViewModelFactory(instance, appComponentImpl.limeViewModelFactory());
        return instance;
      }

      private WorkboxLoadingActivity injectWorkboxLoadingActivity(WorkboxLoadingActivity instance) {
        WorkboxLoadingActivity_MembersInjector.injectViewModelFactory(instance, workboxLoadingFactoryProvider.get());
        return instance;
      }

      /**
       * Same two-step injection: app-name repository through the ClientActivity injector, then the
       * assisted knowledge-link factory.
       */
      private WorkboxAndKnowledgeLinkActivity injectWorkboxAndKnowledgeLinkActivity(
          WorkboxAndKnowledgeLinkActivity instance) {
        ClientActivity_MembersInjector.injectAppNameRepository(instance, Preconditions.checkNotNullFromComponent(appComponentImpl.sdkComponent.applicationRepository()));
        WorkboxAndKnowledgeLinkActivity_MembersInjector.injectViewModelFactory(instance, workboxAndKnowledgeLinkFactoryProvider.get());
        return instance;
      }

      /**
       * Gets both the map-based factory, which includes LimeSingleViewModel, and the assisted
       * image-resize factory.
       */
      private LimeSingleActivity injectLimeSingleActivity(LimeSingleActivity instance) {
        LimeSingleActivity_MembersInjector.injectViewModelFactory(instance, appComponentImpl.limeViewModelFactory());
        LimeSingleActivity_MembersInjector.injectImageResizeViewModelFactory(instance, imageResizeFactoryProvider.get());
        return instance;
      }
    }

    /**
     * Creates service components; holds only the parent reference.
     */
    private static final class LimeServiceComponentFactory implements LimeServiceComponent.Factory {
      private final AppComponentImpl appComponentImpl;

      private LimeServiceComponentFactory(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;
      }

      @Override
      public LimeServiceComponent create() {
        return new LimeServiceComponentImpl(appComponentImpl);
      }
    }

    /**
     * Has no providers or initialize step because both services receive only the app-name
     * repository.
     */
    private static final class LimeServiceComponentImpl implements LimeServiceComponent {
      private final AppComponentImpl appComponentImpl;

      private final LimeServiceComponentImpl limeServiceComponentImpl = this;

      /**
       * Nothing to wire; the parent reference is all this component needs.
       */
      private LimeServiceComponentImpl(AppComponentImpl appComponentImpl) {
        this.appComponentImpl = appComponentImpl;


      }

      /**
       * Each overload delegates to a private method that sets one field.
       */
      @Override
      public void inject(FcmListenerService fcmListenerService) {
        injectFcmListenerService(fcmListenerService);
      }

      @Override
      public void inject(BallyhooService ballyhooService) {
        injectBallyhooService(ballyhooService);
      }

      /**
       * Both services fetch the app-name repository from the SDK on each injection; a null result
       * fails with NullPointerException.
       */
      private FcmListenerService injectFcmListenerService(FcmListenerService instance) {
        FcmListenerService_MembersInjector.injectAppNameRepository(instance, Preconditions.checkNotNullFromComponent(appComponentImpl.sdkComponent.applicationRepository()));
        return instance;
      }

      private BallyhooService injectBallyhooService(BallyhooService instance) {
        BallyhooService_MembersInjector.injectAppNameRepository(instance, Preconditions.checkNotNullFromComponent(appComponentImpl.sdkComponent.applicationRepository()));
        return instance;
      }
    }
  }
}
