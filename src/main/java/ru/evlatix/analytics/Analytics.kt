package ru.evlatix.analytics

import org.json.JSONObject
import ru.evlatix.common.binderhelper.SinceVersion

/**
 * Интерфейс для отправки информации о типовых действиях пользователя
 *
 * Данный сервис позволяет передавать события типовых действий пользователя,
 * таких как нажатие кнопки, открытие окна и другие в централизованное хранилище аналитики.
 * Данное хранилище может использоваться для оценки реального использования приложения пользователями.
 */
interface Analytics {

    /**
     * Отправляет метрики
     *
     * @param name  категория информации или группа собранных данных. Не может быть пустой
     * @param value параметры в виде json
     */
    @SinceVersion(version = 1)
    fun send(name: String, value: String = "")

    /**
     * Получить версию AnalyticsService.
     */
    fun getVersion(): Int?

    /**
     * Освобождает ресурсы.
     * После вызова данного метода работа с [Analytics] невозможна.
     */
    fun release()

    /**
     * Вспомогательные функции для [Analytics].
     */
    companion object Utils {

        // Keys and values are all stored as JSON strings, so ("a" to 1) gives {"a":"1"}. With a
        // repeated key, the last pair wins.
        fun params(vararg params: Pair<Any, Any>): String {
            return JSONObject().run {
                params.forEach { (key, value) -> put(key.toString(), value.toString()) }
                toString()
            }
        }
    }
}
