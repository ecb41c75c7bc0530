/*
 * Finds the identifier that links an asset to a configuration set. When none is stored, it builds
 * one from the NONE confirmation method and the asset's URL.
 */
package de.selsavel.sonotec.export;

import de.selsavel.server.ConfirmationMethod;
import de.selsavel.server.SpringContext;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetIdEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.server.data.services.AssetService;

import java.util.Objects;
import java.util.Optional;

public class ConfirmationMethods {

  private ConfirmationMethods() {}

  public static AssetIdEntity getAssetCode(ConfigurationSet configSet, AssetEntity asset) {
    Objects.requireNonNull(configSet);
    Objects.requireNonNull(asset);
    // Both null checks above throw NullPointerException before the service is queried.
    Optional<AssetIdEntity> optCode = SpringContext.getBean(AssetService.class)
        .getAssetIds(EntityId.of(configSet), EntityId.of(asset))
        .stream().findAny();
    if(optCode.isPresent()) {
      return optCode.get();
    }
    // This is the fallback when no id is stored. For example, an asset whose URL is u gets an
    // entity tied to the project configuration, holding NONE's URL and u as its id.
    return new AssetIdEntity(configSet.getProject().getProjectConfiguration(), asset, getDefault().getUrl(), getDefaultId(asset));
  }

  /**
   * @return a default confirmation method
   */
  public static ConfirmationMethod getDefault() {
    return ConfirmationMethod.NONE;
  }

  public static String getDefaultId(AssetEntity asset) {
    Objects.requireNonNull(asset);
    return asset.getUrl();
  }

}
