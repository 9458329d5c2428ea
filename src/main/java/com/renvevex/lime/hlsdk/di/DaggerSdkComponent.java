/*
 * Builds the SDK's object graph with Dagger: a root component created from the application
 * Context, plus child components for the GSS chat box, the AI chat box, the in-call activity and
 * the in-call service. The root wires its providers once in initialize and wraps most of them in
 * DoubleCheck, so each such object is created on first use and then reused for the life of that
 * root. Child components keep a reference to the root and read its provider fields directly, so
 * they share its single instances while also holding their own. Injection methods fill fields of
 * fragments, activities, the service and TelestrationManager, and view models are reached through
 * a LimeViewModelFactory built over a class-to-provider map.
 */
package com.renvevex.lime.hlsdk.di;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.renvevex.lime.hlsdk.client.HLNetworkFacade;
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient;
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxMessagesClient;
import com.renvevex.lime.hlsdk.controllers.InCallActivity;
import com.renvevex.lime.hlsdk.controllers.InCallActivity_MembersInjector;
import com.renvevex.lime.hlsdk.controllers.InCallViewModel;
import com.renvevex.lime.hlsdk.controllers.InCallViewModel_Factory;
import com.renvevex.lime.hlsdk.message.LoadMessageRepository;
import com.renvevex.lime.hlsdk.message.ResourceRepository;
import com.renvevex.lime.hlsdk.message.SendMessageRepository;
import com.renvevex.lime.hlsdk.message.ai.AiChatBoxFragment;
import com.renvevex.lime.hlsdk.message.ai.AiChatBoxFragment_MembersInjector;
import com.renvevex.lime.hlsdk.message.ai.AiChatBoxViewModel;
import com.renvevex.lime.hlsdk.message.ai.AiChatBoxViewModel_Factory;
import com.renvevex.lime.hlsdk.message.ai.data.AiChatNetworkDataSource;
import com.renvevex.lime.hlsdk.message.ai.data.AiChatNetworkDataSource_Factory;
import com.renvevex.lime.hlsdk.message.ai.data.mapper.AiChatMessageDeserializer;
import com.renvevex.lime.hlsdk.message.ai.data.mapper.AiInternalMessageDeserializer;
import com.renvevex.lime.hlsdk.message.di.GssChatScopeData;
import com.renvevex.lime.hlsdk.message.di.GssMessageModule_ProvideGssLoadMessageRepositoryFactory;
import com.renvevex.lime.hlsdk.message.di.GssMessageModule_ProvideGssMessageRepositoryFactory;
import com.renvevex.lime.hlsdk.message.di.MessageComponent;
import com.renvevex.lime.hlsdk.message.di.ai.AiMapperModule_ProvideAiChatMessageDeserializerFactory;
import com.renvevex.lime.hlsdk.message.di.ai.AiMapperModule_ProvideGsonForAiMessageMapperFactory;
import com.renvevex.lime.hlsdk.message.di.ai.AiMessageComponent;
import com.renvevex.lime.hlsdk.message.di.ai.AiMessageModule_ProvideAiLoadMessageRepositoryFactory;
import com.renvevex.lime.hlsdk.message.di.ai.AiMessageModule_ProvideAiMessageMapperFactory;
import com.renvevex.lime.hlsdk.message.di.ai.AiMessageModule_ProvideAiMessageRepositoryFactory;
import com.renvevex.lime.hlsdk.message.galdr.GaldrChatDataSource;
import com.renvevex.lime.hlsdk.message.galdr.GaldrChatDataSourceImpl;
import com.renvevex.lime.hlsdk.message.galdr.GaldrChatDataSourceImpl_Factory;
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSource;
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSourceImpl;
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSourceImpl_Factory;
import com.renvevex.lime.hlsdk.message.gss.ChatBoxFragment;
import com.renvevex.lime.hlsdk.message.gss.ChatBoxFragment_MembersInjector;
import com.renvevex.lime.hlsdk.message.gss.ChatBoxViewModel;
import com.renvevex.lime.hlsdk.message.gss.ChatBoxViewModel_Factory;
import com.renvevex.lime.hlsdk.message.gss.GssMessageMapper;
import com.renvevex.lime.hlsdk.message.gss.GssNetworkDataSource;
import com.renvevex.lime.hlsdk.message.gss.GssNetworkDataSource_Factory;
import com.renvevex.lime.hlsdk.misc.LocalFileCache;
import com.renvevex.lime.hlsdk.misc.LocalFileCache_Factory;
import com.renvevex.lime.hlsdk.misc.PictureWorker;
import com.renvevex.lime.hlsdk.misc.PictureWorker_Factory;
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;
import com.renvevex.lime.hlsdk.models.galdr.GaldrChatManagerFacade;
import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade;
import com.renvevex.lime.hlsdk.models.renderer.telestration.DrawableKnowledgeFactory;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager_MembersInjector;
import com.renvevex.lime.hlsdk.services.InCallService;
import com.renvevex.lime.hlsdk.services.InCallService_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Map;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class DaggerSdkComponent {
  private DaggerSdkComponent() {
  }

  // Entry point for building the graph. Each create call on the returned factory builds an
  // independent root, so objects cached by DoubleCheck are single only within one root.
  public static SdkComponent.Factory factory() {
    return new Factory();
  }

  private static final class Factory implements SdkComponent.Factory {
    @Override
    public SdkComponent create(Context applicationContext) {
      // A null context fails here with NullPointerException, before any provider is wired.
      Preconditions.checkNotNull(applicationContext);
      return new SdkComponentImpl(applicationContext);
    }
  }

  // Root graph. Its provider fields are assigned only in initialize, which the constructor runs,
  // and are not reassigned afterwards, so getters and child components read finished providers.
  private static final class SdkComponentImpl implements SdkComponent {
    private final SdkComponentImpl sdkComponentImpl = this;

    private Provider<HLNetworkFacade> provideHLNetworkFacadeProvider;

    /**
     * Unscoped, so every get() constructs a new GaldrNetworkDataSourceImpl; the shared instance
     * comes from the DoubleCheck wrapper stored in the next field.
     */
    private Provider<GaldrNetworkDataSourceImpl> galdrNetworkDataSourceImplProvider;

    private Provider<GaldrNetworkDataSource> bindGaldrNetworkDataSourceProvider;

    private Provider<GaldrChatManagerFacade> provideGaldrChatManagerFacadeProvider;

    private Provider<GaldrChatDataSourceImpl> galdrChatDataSourceImplProvider;

    private Provider<GaldrChatDataSource> bindGaldrChatDataSourceProvider;

    private Provider<CoroutineScope> provideCoroutineScopeProvider;

    private Provider<CoroutineDispatcher> provideIoDispatcherProvider;

    private Provider<PictureWorker> pictureWorkerProvider;

    private Provider<LocalFileCache> localFileCacheProvider;

    private Provider<InCallViewModel> inCallViewModelProvider;

    /**
     * Wraps the Context passed to create and returns that same object on every get().
     */
    private Provider<Context> applicationContextProvider;

    private Provider<AppNameRepository> provideAppNameRepositoryProvider;

    private Provider<HLWorkboxClient> provideHLWorkboxClientProvider;

    private Provider<HLWorkboxMessagesClient> provideHLWorkboxMessagesClientProvider;

    private Provider<Gson> providePureGsonProvider;

    private Provider<AiChatMessageDeserializer> provideAiChatMessageDeserializerProvider;

    private Provider<Gson> provideGsonForAiMessageMapperProvider;

    private Provider<AiInternalMessageDeserializer> provideAiInternalMessageDeserializerProvider;

    private Provider<GssNetworkFacade> provideGssNetworkFacadeProvider;

    private Provider<GssMessageMapper> provideGssMessageMapperProvider;

    private Provider<GssNetworkDataSource> gssNetworkDataSourceProvider;

    /**
     * Unscoped, so every get() calls the module's provideGssResourceRepository again, passing the
     * shared data source and file cache; both chat child components hand this provider to their
     * view models.
     */
    private Provider<ResourceRepository> provideGssResourceRepositoryProvider;

    private SdkComponentImpl(Context applicationContextParam) {

      initialize(applicationContextParam);

    }

    /**
     * Calls the module method directly instead of going through the provider field, so each call
     * asks the module for a repository anew; the network data source and file cache passed in are
     * the root's single instances.
     */
    private ResourceRepository gssResourceRepository() {
      return SdkModule_ProvideGssResourceRepositoryFactory.provideGssResourceRepository(gssNetworkDataSourceProvider.get(), localFileCacheProvider.get());
    }

    /**
     * Builds a new factory on each call, fed a repository from gssResourceRepository plus the
     * root's shared scope, context and GSS facade.
     */
    private DrawableKnowledgeFactory drawableKnowledgeFactory() {
      return new DrawableKnowledgeFactory(gssResourceRepository(), provideCoroutineScopeProvider.get(), applicationContextProvider.get(), provideGssNetworkFacadeProvider.get());
    }

    /**
     * Registers only InCallViewModel at root level, while the chat child components build wider
     * maps. The raw cast lets a provider of the subtype stand where Provider<ViewModel> is
     * expected.
     */
    @SuppressWarnings("rawtypes")
    private Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>> mapOfClassOfAndProviderOfViewModel(
        ) {
      return ImmutableMap.<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>of(InCallViewModel.class, (Provider) inCallViewModelProvider);
    }

    /**
     * Builds a new factory and map each time it is called. The map's InCallViewModel provider is
     * unscoped, so it builds a new view model on every get().
     */
    private LimeViewModelFactory limeViewModelFactory() {
      return new LimeViewModelFactory(mapOfClassOfAndProviderOfViewModel());
    }

    /**
     * The order of these lines matters. Each create call captures the provider object held in the
     * field at that moment, so a dependency must be assigned before any line that passes it on;
     * otherwise the factory would hold null. For example, applicationContextProvider is set before
     * PictureWorker, LocalFileCache and AppNameRepository read it.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final Context applicationContextParam) {
      this.provideHLNetworkFacadeProvider = DoubleCheck.provider(SdkModule_ProvideHLNetworkFacadeFactory.create());
      this.galdrNetworkDataSourceImplProvider = GaldrNetworkDataSourceImpl_Factory.create(provideHLNetworkFacadeProvider);
      // Wrapping the unscoped impl factory in DoubleCheck makes the interface binding one cached
      // instance, while the impl provider on its own still builds a new object per get(). The raw
      // cast widens GaldrNetworkDataSourceImpl to GaldrNetworkDataSource.
      this.bindGaldrNetworkDataSourceProvider = DoubleCheck.provider((Provider) galdrNetworkDataSourceImplProvider);
      this.provideGaldrChatManagerFacadeProvider = DoubleCheck.provider(SdkModule_ProvideGaldrChatManagerFacadeFactory.create());
      this.galdrChatDataSourceImplProvider = GaldrChatDataSourceImpl_Factory.create(provideGaldrChatManagerFacadeProvider);
      // Same pattern for the chat data source: one cached GaldrChatDataSourceImpl, reached through
      // the interface type.
      this.bindGaldrChatDataSourceProvider = DoubleCheck.provider((Provider) galdrChatDataSourceImplProvider);
      this.provideCoroutineScopeProvider = DoubleCheck.provider(SdkModule_ProvideCoroutineScopeFactory.create());
      this.provideIoDispatcherProvider = DoubleCheck.provider(SdkModule_ProvideIoDispatcherFactory.create());
      this.applicationContextProvider = InstanceFactory.create(applicationContextParam);
      this.pictureWorkerProvider = DoubleCheck.provider(PictureWorker_Factory.create(applicationContextProvider, provideIoDispatcherProvider));
      this.localFileCacheProvider = DoubleCheck.provider(LocalFileCache_Factory.create(applicationContextProvider, provideIoDispatcherProvider));
      // Left unwrapped, so each get() creates a new InCallViewModel; its context, worker and file
      // cache are still the shared instances.
      this.inCallViewModelProvider = InCallViewModel_Factory.create(applicationContextProvider, pictureWorkerProvider, localFileCacheProvider);
      this.provideAppNameRepositoryProvider = DoubleCheck.provider(SdkModule_ProvideAppNameRepositoryFactory.create(applicationContextProvider));
      this.provideHLWorkboxClientProvider = DoubleCheck.provider(SdkModule_ProvideHLWorkboxClientFactory.create());
      this.provideHLWorkboxMessagesClientProvider = DoubleCheck.provider(SdkModule_ProvideHLWorkboxMessagesClientFactory.create());
      // Start of a three-step chain. The plain Gson feeds the AiChatMessageDeserializer, which
      // feeds a second Gson for AI message mappers, which in turn feeds
      // AiInternalMessageDeserializer. Each link is cached, so every AI mapper built from this
      // root gets the same second Gson.
      this.providePureGsonProvider = DoubleCheck.provider(SdkModule_ProvidePureGsonFactory.create());
      this.provideAiChatMessageDeserializerProvider = DoubleCheck.provider(AiMapperModule_ProvideAiChatMessageDeserializerFactory.create(providePureGsonProvider));
      this.provideGsonForAiMessageMapperProvider = DoubleCheck.provider(AiMapperModule_ProvideGsonForAiMessageMapperFactory.create(provideAiChatMessageDeserializerProvider));
      this.provideAiInternalMessageDeserializerProvider = DoubleCheck.provider(SdkModule_ProvideAiInternalMessageDeserializerFactory.create(provideGsonForAiMessageMapperProvider));
      this.provideGssNetworkFacadeProvider = DoubleCheck.provider(SdkModule_ProvideGssNetworkFacadeFactory.create());
      this.provideGssMessageMapperProvider = DoubleCheck.provider(SdkModule_ProvideGssMessageMapperFactory.create());
      // A single GssNetworkDataSource built from the GSS facade and the message mapper. The GSS
      // child component and every resource repository request read this same instance.
      this.gssNetworkDataSourceProvider = DoubleCheck.provider(GssNetworkDataSource_Factory.create(provideGssNetworkFacadeProvider, provideGssMessageMapperProvider));
      // Not wrapped, so this provider asks the module for a repository on every get(). Both chat
      // child components pass it to their view models and load repositories.
      this.provideGssResourceRepositoryProvider = SdkModule_ProvideGssResourceRepositoryFactory.create(gssNetworkDataSourceProvider, localFileCacheProvider);
    }

    /**
     * Each call returns a new factory bound to this root. The three child factory methods below
     * follow the same pattern.
     */
    @Override
    public MessageComponent.Factory messageComponent() {
      return new MessageComponentFactory(sdkComponentImpl);
    }

    @Override
    public AiMessageComponent.Factory aiMessageComponent() {
      return new AiMessageComponentFactory(sdkComponentImpl);
    }

    @Override
    public SdkActivityComponent.Factory activityComponent() {
      return new SdkActivityComponentFactory(sdkComponentImpl);
    }

    @Override
    public SdkServiceComponent.Factory serviceComponent() {
      return new SdkServiceComponentFactory(sdkComponentImpl);
    }

    /**
     * Returns the same Context object that was passed to create.
     */
    @Override
    public Context context() {
      return applicationContextProvider.get();
    }

    /**
     * These accessors let code that holds only the SdkComponent reach the root's objects. Each
     * backing provider here is a DoubleCheck, so repeated calls on one root return the same
     * instance.
     */
    @Override
    public GaldrNetworkDataSource galdrNetworkDataSource() {
      return bindGaldrNetworkDataSourceProvider.get();
    }

    @Override
    public GaldrChatDataSource galdrChatDataSource() {
      return bindGaldrChatDataSourceProvider.get();
    }

    @Override
    public CoroutineScope externalScope() {
      return provideCoroutineScopeProvider.get();
    }

    @Override
    public CoroutineDispatcher ioDispathcher() {
      return provideIoDispatcherProvider.get();
    }

    @Override
    public PictureWorker pictureWorker() {
      return pictureWorkerProvider.get();
    }

    @Override
    public LocalFileCache localFileCache() {
      return localFileCacheProvider.get();
    }

    @Override
    public AppNameRepository applicationRepository() {
      return provideAppNameRepositoryProvider.get();
    }

    @Override
    public GaldrChatManagerFacade galdrChatManagerFacade() {
      return provideGaldrChatManagerFacadeProvider.get();
    }

    @Override
    public HLWorkboxClient hlWorkboxClient() {
      return provideHLWorkboxClientProvider.get();
    }

    @Override
    public HLWorkboxMessagesClient hlWorkboxMessagesClient() {
      return provideHLWorkboxMessagesClientProvider.get();
    }

    @Override
    public AiInternalMessageDeserializer aiInternalMessageDeserializer() {
      return provideAiInternalMessageDeserializerProvider.get();
    }

    @Override
    public void inject(TelestrationManager telestrationManager) {
      injectTelestrationManager(telestrationManager);
    }

    /**
     * Builds a new DrawableKnowledgeFactory for every injected TelestrationManager, and with it a
     * freshly requested resource repository.
     */
    private TelestrationManager injectTelestrationManager(TelestrationManager instance) {
      TelestrationManager_MembersInjector.injectDrawableKnowledgeFactory(instance, drawableKnowledgeFactory());
      return instance;
    }
  }

  // Holds the root so that each MessageComponent it creates can read the root's shared providers.
  private static final class MessageComponentFactory implements MessageComponent.Factory {
    private final SdkComponentImpl sdkComponentImpl;

    private MessageComponentFactory(SdkComponentImpl sdkComponentImpl) {
      this.sdkComponentImpl = sdkComponentImpl;
    }

    @Override
    public MessageComponent create(GssChatScopeData gssChatScopeData) {
      // Rejects null scope data with NullPointerException; otherwise the value is handed to the
      // child's initialize.
      Preconditions.checkNotNull(gssChatScopeData);
      return new MessageComponentImpl(sdkComponentImpl, gssChatScopeData);
    }
  }

  // Child graph for the GSS chat box. Its DoubleCheck providers cache per instance, so two
  // MessageComponents made from one root hold separate send and load repositories. They still
  // share the root's network data source, mapper and file cache.
  private static final class MessageComponentImpl implements MessageComponent {
    private final MessageComponentImpl messageComponentImpl = this;

    private final SdkComponentImpl sdkComponentImpl;

    private Provider<SendMessageRepository> provideGssMessageRepositoryProvider;

    private Provider<LoadMessageRepository> provideGssLoadMessageRepositoryProvider;

    private Provider<ChatBoxViewModel> chatBoxViewModelProvider;

    private MessageComponentImpl(SdkComponentImpl sdkComponentImpl,
        GssChatScopeData gssChatScopeDataParam) {
      this.sdkComponentImpl = sdkComponentImpl;

      initialize(gssChatScopeDataParam);

    }

    /**
     * Holds two entries: the root's unscoped InCallViewModel provider and this child's
     * ChatBoxViewModel provider, so a factory built here can create either type.
     */
    @SuppressWarnings("rawtypes")
    private Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>> mapOfClassOfAndProviderOfViewModel(
        ) {
      return ImmutableMap.<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>of(InCallViewModel.class, (Provider) sdkComponentImpl.inCallViewModelProvider, ChatBoxViewModel.class, (Provider) chatBoxViewModelProvider);
    }

    private LimeViewModelFactory limeViewModelFactory() {
      return new LimeViewModelFactory(mapOfClassOfAndProviderOfViewModel());
    }

    /**
     * The send and load repositories must be assigned before the view model factory captures them.
     * The resource repository provider comes from the root and is unscoped.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final GssChatScopeData gssChatScopeDataParam) {
      this.provideGssMessageRepositoryProvider = DoubleCheck.provider(GssMessageModule_ProvideGssMessageRepositoryFactory.create(sdkComponentImpl.gssNetworkDataSourceProvider));
      this.provideGssLoadMessageRepositoryProvider = DoubleCheck.provider(GssMessageModule_ProvideGssLoadMessageRepositoryFactory.create(sdkComponentImpl.provideGssResourceRepositoryProvider, sdkComponentImpl.gssNetworkDataSourceProvider, sdkComponentImpl.provideGssMessageMapperProvider));
      // Unscoped, so each get() builds a new ChatBoxViewModel over this child's cached send and
      // load repositories.
      this.chatBoxViewModelProvider = ChatBoxViewModel_Factory.create(provideGssMessageRepositoryProvider, sdkComponentImpl.provideGssResourceRepositoryProvider, provideGssLoadMessageRepositoryProvider);
    }

    @Override
    public void inject(ChatBoxFragment chatBoxFragment) {
      injectChatBoxFragment(chatBoxFragment);
    }

    /**
     * Injects a new LimeViewModelFactory and, separately, a repository obtained by a direct module
     * call. That repository comes from a different request than the one the view model receives
     * through its provider.
     */
    private ChatBoxFragment injectChatBoxFragment(ChatBoxFragment instance) {
      ChatBoxFragment_MembersInjector.injectViewModelFactory(instance, limeViewModelFactory());
      ChatBoxFragment_MembersInjector.injectResourceRepository(instance, sdkComponentImpl.gssResourceRepository());
      return instance;
    }
  }

  private static final class AiMessageComponentFactory implements AiMessageComponent.Factory {
    private final SdkComponentImpl sdkComponentImpl;

    private AiMessageComponentFactory(SdkComponentImpl sdkComponentImpl) {
      this.sdkComponentImpl = sdkComponentImpl;
    }

    @Override
    public AiMessageComponent create(GssChatScopeData gssChatScopeData) {
      Preconditions.checkNotNull(gssChatScopeData);
      return new AiMessageComponentImpl(sdkComponentImpl, gssChatScopeData);
    }
  }

  // Child graph for the AI chat box. It mirrors MessageComponentImpl but is backed by
  // AiChatNetworkDataSource and an AI message mapper. Its cached objects live as long as this
  // child, while the GSS facade, the resource repository provider and the mapper Gson come from
  // the root.
  private static final class AiMessageComponentImpl implements AiMessageComponent {
    private final AiMessageComponentImpl aiMessageComponentImpl = this;

    private final SdkComponentImpl sdkComponentImpl;

    private Provider<AiChatNetworkDataSource> aiChatNetworkDataSourceProvider;

    private Provider<GssMessageMapper> provideAiMessageMapperProvider;

    private Provider<SendMessageRepository> provideAiMessageRepositoryProvider;

    private Provider<LoadMessageRepository> provideAiLoadMessageRepositoryProvider;

    private Provider<AiChatBoxViewModel> aiChatBoxViewModelProvider;

    private AiMessageComponentImpl(SdkComponentImpl sdkComponentImpl,
        GssChatScopeData gssChatScopeDataParam) {
      this.sdkComponentImpl = sdkComponentImpl;

      initialize(gssChatScopeDataParam);

    }

    @SuppressWarnings("rawtypes")
    private Map<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>> mapOfClassOfAndProviderOfViewModel(
        ) {
      return ImmutableMap.<Class<? extends ViewModel>, javax.inject.Provider<ViewModel>>of(InCallViewModel.class, (Provider) sdkComponentImpl.inCallViewModelProvider, AiChatBoxViewModel.class, (Provider) aiChatBoxViewModelProvider);
    }

    private LimeViewModelFactory limeViewModelFactory() {
      return new LimeViewModelFactory(mapOfClassOfAndProviderOfViewModel());
    }

    @SuppressWarnings("unchecked")
    private void initialize(final GssChatScopeData gssChatScopeDataParam) {
      // The mapper is assigned first because both the AI network data source and the load
      // repository take it. It is built from the root's AI-configured Gson, not the plain one.
      this.provideAiMessageMapperProvider = DoubleCheck.provider(AiMessageModule_ProvideAiMessageMapperFactory.create(sdkComponentImpl.provideGsonForAiMessageMapperProvider));
      this.aiChatNetworkDataSourceProvider = DoubleCheck.provider(AiChatNetworkDataSource_Factory.create(sdkComponentImpl.provideGssNetworkFacadeProvider, provideAiMessageMapperProvider));
      this.provideAiMessageRepositoryProvider = DoubleCheck.provider(AiMessageModule_ProvideAiMessageRepositoryFactory.create(aiChatNetworkDataSourceProvider));
      this.provideAiLoadMessageRepositoryProvider = DoubleCheck.provider(AiMessageModule_ProvideAiLoadMessageRepositoryFactory.create(aiChatNetworkDataSourceProvider, sdkComponentImpl.provideGssResourceRepositoryProvider, provideAiMessageMapperProvider));
      // Unscoped, so each get() returns a new AiChatBoxViewModel wired to this child's cached
      // repositories.
      this.aiChatBoxViewModelProvider = AiChatBoxViewModel_Factory.create(provideAiMessageRepositoryProvider, sdkComponentImpl.provideGssResourceRepositoryProvider, provideAiLoadMessageRepositoryProvider);
    }

    @Override
    public void inject(AiChatBoxFragment aiChatBoxFragment) {
      injectAiChatBoxFragment(aiChatBoxFragment);
    }

    /**
     * Uses the same injection steps as the GSS fragment: a fresh view model factory whose map
     * holds InCallViewModel and AiChatBoxViewModel, plus a resource repository from a direct
     * module call.
     */
    private AiChatBoxFragment injectAiChatBoxFragment(AiChatBoxFragment instance) {
      AiChatBoxFragment_MembersInjector.injectViewModelFactory(instance, limeViewModelFactory());
      AiChatBoxFragment_MembersInjector.injectResourceRepository(instance, sdkComponentImpl.gssResourceRepository());
      return instance;
    }
  }

  private static final class SdkActivityComponentFactory implements SdkActivityComponent.Factory {
    private final SdkComponentImpl sdkComponentImpl;

    private SdkActivityComponentFactory(SdkComponentImpl sdkComponentImpl) {
      this.sdkComponentImpl = sdkComponentImpl;
    }

    @Override
    public SdkActivityComponent create() {
      return new SdkActivityComponentImpl(sdkComponentImpl);
    }
  }

  // Holds no providers of its own; every value it injects comes from the root.
  private static final class SdkActivityComponentImpl implements SdkActivityComponent {
    private final SdkActivityComponentImpl sdkActivityComponentImpl = this;

    private final SdkComponentImpl sdkComponentImpl;

    private SdkActivityComponentImpl(SdkComponentImpl sdkComponentImpl) {
      this.sdkComponentImpl = sdkComponentImpl;


    }

    @Override
    public void inject(InCallActivity inCallActivity) {
      injectInCallActivity(inCallActivity);
    }

    private InCallActivity injectInCallActivity(InCallActivity instance) {
      InCallActivity_MembersInjector.injectAppNameRepository(instance, sdkComponentImpl.provideAppNameRepositoryProvider.get());
      // Uses the root's factory, whose map registers only InCallViewModel.
      InCallActivity_MembersInjector.injectViewModelFactory(instance, sdkComponentImpl.limeViewModelFactory());
      return instance;
    }
  }

  private static final class SdkServiceComponentFactory implements SdkServiceComponent.Factory {
    private final SdkComponentImpl sdkComponentImpl;

    private SdkServiceComponentFactory(SdkComponentImpl sdkComponentImpl) {
      this.sdkComponentImpl = sdkComponentImpl;
    }

    @Override
    public SdkServiceComponent create() {
      return new SdkServiceComponentImpl(sdkComponentImpl);
    }
  }

  // Like the activity child, it stores nothing but the root and injects only the cached
  // AppNameRepository into InCallService.
  private static final class SdkServiceComponentImpl implements SdkServiceComponent {
    private final SdkServiceComponentImpl sdkServiceComponentImpl = this;

    private final SdkComponentImpl sdkComponentImpl;

    private SdkServiceComponentImpl(SdkComponentImpl sdkComponentImpl) {
      this.sdkComponentImpl = sdkComponentImpl;


    }

    @Override
    public void inject(InCallService inCallService) {
      injectInCallService(inCallService);
    }

    private InCallService injectInCallService(InCallService instance) {
      InCallService_MembersInjector.injectAppNameRepository(instance, sdkComponentImpl.provideAppNameRepositoryProvider.get());
      return instance;
    }
  }
}
