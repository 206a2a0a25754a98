package app.serialization

import app.charging.ChargingState
import app.charging.ProgramType
import app.charging.SessionState
import app.registration.RegistrationMode
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import ui.authorization.CancelAuthorization
import ui.authorization.ChangePin
import ui.authorization.NewPin
import ui.authorization.PinType

/**
 * Gson adapter of a sealed class: a value is written as {"type": its case's name, "value": its
 * fields} and read back as that case; a case that is an object reads back as the object itself.
 */
class SealedAdapter<T : Any>(val base: Class<T>) : JsonSerializer<T>, JsonDeserializer<T> {
    override fun serialize(src: T, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonObject().apply {
            addProperty("type", src.javaClass.simpleName)
            add("value", context.serialize(src, src.javaClass))
        }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
        val type = json.asJsonObject.get("type").asString
        val case = base.declaredClasses.first { it.simpleName == type }
        val instance = runCatching { case.getField("INSTANCE").get(null) }.getOrNull()
        return base.cast(instance ?: context.deserialize(json.asJsonObject.get("value"), case))
    }
}

val session = SealedAdapter(SessionState::class.java)
val registrationEdit = SealedAdapter(RegistrationMode::class.java)
val chargingState = SealedAdapter(ChargingState::class.java)
val pinType = SealedAdapter(PinType::class.java)
val newPin = SealedAdapter(NewPin::class.java)
val changePin = SealedAdapter(ChangePin::class.java)
val cancelPin = SealedAdapter(CancelAuthorization::class.java)
val premiumPrograms = SealedAdapter(ProgramType::class.java)
val userPrograms = premiumPrograms

/** Registers each adapter for its sealed class. */
fun GsonBuilder.registerTypes(vararg adapters: SealedAdapter<*>): GsonBuilder =
    apply { adapters.forEach { registerTypeAdapter(it.base, it) } }
