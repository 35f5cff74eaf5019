// Stand-in for TaCZ (com.tacz.guns.api.entity.IGunOperator): the gun-handling side of a living entity; here it
// holds the shooter's attachment cache property the host sets (null until then).
package com.tacz.guns.api.entity;

import com.tacz.guns.resource.modifier.AttachmentCacheProperty;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public interface IGunOperator {
    AttachmentCacheProperty getCacheProperty();

    /** Host: sets this shooter's cached attachment properties. */
    void setCacheProperty(AttachmentCacheProperty property);

    static IGunOperator fromLivingEntity(LivingEntity entity) {
        synchronized (Operators.BY_ENTITY) {
            return Operators.BY_ENTITY.computeIfAbsent(entity, key -> new Operators.Operator());
        }
    }

    final class Operators {
        private static final Map<LivingEntity, IGunOperator> BY_ENTITY = new WeakHashMap<>();

        private Operators() {
        }

        private static final class Operator implements IGunOperator {
            private AttachmentCacheProperty cacheProperty;

            @Override
            public AttachmentCacheProperty getCacheProperty() {
                return cacheProperty;
            }

            @Override
            public void setCacheProperty(AttachmentCacheProperty property) {
                cacheProperty = property;
            }
        }
    }
}
