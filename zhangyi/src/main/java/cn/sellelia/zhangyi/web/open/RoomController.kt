/*
 * Turns the flat room table into a building, floor and room-name tree and returns it as a cached
 * JSON list. Rows are read once in sortNo order. Each row is placed through linear lookups on the
 * building and floor names, so nodes appear in order of first occurrence.
 */
package cn.sellelia.zhangyi.web.open

import cn.sellelia.zhangyi.common.kit.setList
import cn.sellelia.zhangyi.common.model.Room
import com.jfinal.aop.Before
import com.jfinal.core.Controller
import com.jfinal.ext.interceptor.GET
import com.jfinal.kit.Kv
import com.jfinal.kit.Ret
import com.jfinal.plugin.ehcache.CacheInterceptor
import com.jfinal.plugin.ehcache.CacheName

class RoomController : Controller() {
    @Before(GET::class, CacheInterceptor::class)
    @CacheName("CACHE_OPEN_ROOM")
    fun index() {
        val rooms = Room.DAO.find("select * from room order by sortNo asc")
        // Nest rooms as building -> floors -> room names
        val buildings = ArrayList<Kv>(rooms.size)
        rooms.forEach {
            val houseName: String = it.getStr("house")
            val floorName: String = it.getStr("floor")
            val cellName: String = it.getStr("name")
            // Equal names merge into one node, but a room name repeated on the same floor is added
            // twice.
            var building = buildings.find { building -> building["building"] == houseName }
            if (building == null) {
                building = Kv.by("building", houseName)
                buildings.add(building)
            }
            var floors = building!!.getAs<ArrayList<Kv>>("floors")
            if (floors == null) {
                // 16 and 32 are only starting capacities; the lists grow past them as needed.
                floors = ArrayList(16)
                building.set("floors", floors)
            }
            var floor = floors.find { floor -> floor.getStr("floor") == floorName }
            if (floor == null) {
                floor = Kv.by("floor", floorName)
                floors.add(floor)
            }
            var cells = floor!!.getAs<ArrayList<String>>("rooms")
            if (cells == null) {
                cells = ArrayList(32)
                floor.set("rooms", cells)
            }
            cells.add(cellName)
        }
        renderJson(Ret.ok().setList(buildings))
    }
}
