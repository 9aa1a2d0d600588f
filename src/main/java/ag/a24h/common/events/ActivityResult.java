package ag.a24h.common.events;

public enum ActivityResult {
    none(1),                    //Ничего
    exit_app(2000),             //Выйти из приложения
    exit_to_play(2001),         //Выйти с просмотра
    no_action(100),             //Нет действий
    hide_dialog(201),           //Скрыть весь диалог
    start_payment(1001),
    start_app(1002),            //Запустить приложение
    device_add(1003),           //a device was added: check the device again
    start_app_device(1004),     //start the app after the device check
    restore_focus(3001),        //восстановить фокус
    update_view(3002),          //обновить отображение
    change_name(3003),          //было изменено имя объекта, carrent, player и т.п.
    ad_return(4001),
    ad_return_empty(4002),
    ad_return_skip(4003),
    ad_start_payment(4004),
    ;

    private final int id;
    ActivityResult(int value) { this.id = value; }
    /**
     * Returns the assigned code, not the ordinal: start_app gives 1002.
     */
    public int index() { return this.id; }
    public boolean Compare(int i) {
        return this.id == i;
    }

    /**
     * Maps a numeric code back to its constant by a linear scan. A code with no match, such as 0
     * or 5, returns none rather than null.
     */
    public static ActivityResult getValue(int i) {
        for(ActivityResult a: ActivityResult.values()) {
            if (a.Compare(i))
                return a;
        }
        return none;
    }
}
