/*
 * Fills the two injected members of an InviteWorkboxExternalParticipantFragment from Dagger
 * providers. The app-name repository is passed to SendIndirectInviteFragment_MembersInjector, and
 * the view-model factory is written straight to the fragment's viewModelFactory field. The
 * providers are only stored when the injector is built, through the constructor or create. They
 * are queried only inside injectMembers, so values are pulled at injection time.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add.external;

import com.renvevex.lime.fragments.SendIndirectInviteFragment_MembersInjector;
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class InviteWorkboxExternalParticipantFragment_MembersInjector implements MembersInjector<InviteWorkboxExternalParticipantFragment> {
  private final Provider<AppNameRepository> appNameRepositoryProvider;

  private final Provider<InviteWorkboxExternalParticipantViewModel.Factory> viewModelFactoryProvider;

  public InviteWorkboxExternalParticipantFragment_MembersInjector(
      Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<InviteWorkboxExternalParticipantViewModel.Factory> viewModelFactoryProvider) {
    this.appNameRepositoryProvider = appNameRepositoryProvider;
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<InviteWorkboxExternalParticipantFragment> create(
      Provider<AppNameRepository> appNameRepositoryProvider,
      Provider<InviteWorkboxExternalParticipantViewModel.Factory> viewModelFactoryProvider) {
    return new InviteWorkboxExternalParticipantFragment_MembersInjector(appNameRepositoryProvider, viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(InviteWorkboxExternalParticipantFragment instance) {
    // The repository goes through the other injector's static helper rather than being assigned
    // here, so how that member is set stays in that one method; it runs before the view-model
    // factory is assigned.
    SendIndirectInviteFragment_MembersInjector.injectAppNameRepository(instance, appNameRepositoryProvider.get());
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  /**
   * Static so a caller can set the factory without going through a provider; the direct write
   * means viewModelFactory must stay non-private.
   */
  public static void injectViewModelFactory(InviteWorkboxExternalParticipantFragment instance,
      InviteWorkboxExternalParticipantViewModel.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
