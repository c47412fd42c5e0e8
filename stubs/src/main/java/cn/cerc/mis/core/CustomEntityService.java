// Stand-in for the platform's typed service: execute() reads the input head and rows into entities and calls process().
package cn.cerc.mis.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.client.ServiceExecuteException;
import jakarta.persistence.Column;
import redis.clients.jedis.Jedis;

/**
 * HeadIn and BodyIn are the entities of the input head and rows; HeadOut and BodyOut describe the output.
 * A field with @Column(nullable = false) must have a value, or the call fails with "name 不允许为空".
 */
public abstract class CustomEntityService<HeadIn, BodyIn, HeadOut, BodyOut> implements IService, IHandle {
    private static final Logger log = LoggerFactory.getLogger(CustomEntityService.class);
    private ISession session;

    protected abstract DataSet process(IHandle handle, HeadIn headIn, List<BodyIn> bodyIn) throws DataException;

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    /**
     * Runs the service for the handle (whose session the service takes as its own); a failure comes back as a
     * DataSet whose state is fail and whose message says why.
     */
    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        if (handle != null)
            this.session = handle.getSession();
        if (dataIn == null)
            dataIn = new DataSet();
        ServiceCache cache = this.getClass().getAnnotation(ServiceCache.class);
        String cacheKey = cache == null ? null : cacheKey(handle, cache, dataIn);
        if (cacheKey != null) {
            try (Jedis jedis = JedisFactory.getJedis()) {
                String json = jedis.get(cacheKey);
                if (json != null)
                    return new DataSet().setJson(json).setOk();
            }
        }
        DataSet dataOut;
        try {
            Class<?>[] types = entityTypes();
            HeadIn headIn = toEntity(types[0], dataIn.head());
            List<BodyIn> bodyIn = new ArrayList<>();
            if (usable(types[1])) {
                for (DataRow row : dataIn.records())
                    bodyIn.add(toEntity(types[1], row));
            }
            dataOut = process(handle, headIn, bodyIn);
            if (dataOut == null)
                dataOut = new DataSet().setMessage(this.getClass().getSimpleName() + " 没有返回结果");
        } catch (DataException | ServiceExecuteException e) {
            dataOut = new DataSet().setMessage(e.getMessage()).setError();
        } catch (RuntimeException e) {
            log.error("{} failed: {}", this.getClass().getSimpleName(), e.getMessage(), e);
            dataOut = new DataSet().setMessage(e.getMessage() == null ? e.toString() : e.getMessage()).setError();
        }
        if (cacheKey != null && dataOut.isOk()) {
            try (Jedis jedis = JedisFactory.getJedis()) {
                jedis.setex(cacheKey, cache.expire(), dataOut.json());
            }
        }
        return dataOut;
    }

    /** The classes given for HeadIn, BodyIn, HeadOut and BodyOut by the subclass. */
    private Class<?>[] entityTypes() {
        Class<?> clazz = this.getClass();
        while (clazz != null && clazz.getSuperclass() != CustomEntityService.class)
            clazz = clazz.getSuperclass();
        Class<?>[] result = new Class<?>[4];
        if (clazz != null && clazz.getGenericSuperclass() instanceof ParameterizedType type) {
            Type[] args = type.getActualTypeArguments();
            for (int i = 0; i < 4; i++) {
                Type arg = args[i] instanceof ParameterizedType p ? p.getRawType() : args[i];
                result[i] = arg instanceof Class<?> c ? c : null;
            }
        }
        return result;
    }

    private static boolean usable(Class<?> clazz) {
        return clazz != null && clazz != EmptyEntity.class && clazz != CustomEntity.class && !Modifier.isAbstract(clazz.getModifiers())
                && !clazz.isInterface();
    }

    /** A new entity filled from the row, after checking its required fields. */
    @SuppressWarnings("unchecked")
    private static <T> T toEntity(Class<?> clazz, DataRow row) throws DataValidateException {
        if (!usable(clazz))
            return null;
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || column.nullable() || row.hasValue(field.getName()))
                    continue;
                String name = column.name().isEmpty() ? field.getName() : column.name();
                throw new DataValidateException(name + " 不允许为空");
            }
        }
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object entity = constructor.newInstance();
            row.saveToEntity(entity);
            return (T) entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + clazz.getName(), e);
        }
    }

    private String cacheKey(IHandle handle, ServiceCache cache, DataSet dataIn) {
        String owner = cache.level() == ServiceCacheLevel.user ? handle.getCorpNo() + "." + handle.getUserCode()
                : handle.getCorpNo();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(dataIn.json().getBytes(StandardCharsets.UTF_8));
            return "service-cache:" + this.getClass().getSimpleName() + ":" + owner + ":" + HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
