package com.ralvenor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * A package that registers one native module, or none, and no view managers.
 */
open class ModulePackage(private val create: (ReactApplicationContext) -> NativeModule?) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOfNotNull(create(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

class ScanImagePackage : ModulePackage(::ScanImageModule)

class VoiceMessagePackage : ModulePackage(::VoiceMessageModule)

class LocalePackage : ModulePackage(::LocaleModule)

class JPushPackage : ModulePackage(::JPushModule)

class ChatFilePackage : ModulePackage(::ChatFileModule)

class ChatStoragePackage : ModulePackage(::ChatStorageModule)

class KeyboardInsetsPackage : ModulePackage(::KeyboardInsetsModule)

class MediaCachePackage : ModulePackage(::MediaCacheModule)

class MeetingScreenRecordingPackage : ModulePackage(::MeetingScreenRecordingModule)

class MeetingScreenSharePackage : ModulePackage(::MeetingScreenShareModule)

class TextSelectionPackage : ModulePackage(::TextSelectionModule)

class VideoThumbnailPackage : ModulePackage(::VideoThumbnailModule)

/** Their modules are not part of this source, so these register none. */
class SoundEffectsPackage : ModulePackage({ null })

class AppInfoPackage : ModulePackage({ null })

class ImageEditPackage : ModulePackage({ null })
