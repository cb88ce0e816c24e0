package io.ionic.liveupdates;

/**
 * An app whose web files are kept up to date: its id, the folder of its bundled web files inside
 * the assets (or null when it has none), and the state of its current sync.
 */
public class LiveUpdate {
  private final String appId;
  /**
   * A folder path inside the assets, joined to each file's href to open it.
   */
  private final String assetPath;
  /**
   * Null until a sync sets a state.
   */
  private AppState appState;

  public LiveUpdate(String appId, String assetPath) {
    this.appId = appId;
    this.assetPath = assetPath;
  }

  public String getAppId() {
    return appId;
  }

  public String getAssetPath() {
    return assetPath;
  }

  public AppState getAppState() {
    return appState;
  }

  public void setAppState(AppState appState) {
    this.appState = appState;
  }
}
