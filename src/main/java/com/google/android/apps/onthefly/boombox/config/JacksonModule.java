/*
 * Provides one shared Jackson ObjectMapper that wraps root values on output, expects that wrapper
 * on input, and registers JodaTimeJsonModule.
 */
package com.google.android.apps.onthefly.boombox.config;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import javax.inject.Singleton;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class JacksonModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    public ObjectMapper provideObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // with returns a new config that must be set back; reading with UNWRAP_ROOT_VALUE then
        // expects the same single-field root wrapper that writing adds.
        mapper.setSerializationConfig(
                mapper.getSerializationConfig()
                        .with(SerializationConfig.Feature.WRAP_ROOT_VALUE)
        );
        mapper.setDeserializationConfig(
                mapper.getDeserializationConfig()
                        .with(DeserializationConfig.Feature.UNWRAP_ROOT_VALUE)
        );
        mapper.registerModule(new JodaTimeJsonModule());
        return mapper;
    }
}
