/*
 * Stand-in for the native physics library behind the `native` methods of com.ixledex.physics.*
 * (PhysicWorld, CollisionObject, CollisionShape, RigidBody, ActionInterface, Constraint and the
 * constraints). Plain C over JNI, built by the Maven build with the machine's gcc and loaded by
 * PhysicWorld. It keeps each object's state, integrates bodies on step (gravity, forces,
 * impulses, damping, velocities), pushes apart overlapping convex shapes and planes, pins the
 * pivots of constraints together and calls actions back. It is not a full constraint solver.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { float x, y, z; } V;
typedef struct { float x, y, z, w; } Q;
typedef struct { V p; Q q; } X;
typedef struct { void **items; int n, cap; } List;

/* Same order as CollisionShape.Type. */
enum { BOX, SPHERE, CYLINDER, CAPSULE, HULL, BVH, PLANE, COMPOUND };
/* Collision flags and activation states. */
enum { STATIC = 1, KINEMATIC = 2, NO_RESPONSE = 4 };
enum { ACTIVE = 1, SLEEPING = 2, NO_DEACTIVATION = 4, NO_SIMULATION = 5 };

typedef struct Shape Shape;
typedef struct { Shape *shape; X x; } Child;
struct Shape {
	int type;
	V half;
	float radius, halfHeight, plane[4];
	float *points; int numPoints;
	Child *children; int numChildren;
	jweak user;
};

typedef struct World World;
typedef struct {
	World *world;
	Shape *shape;
	X x;
	X prev;
	V lin, ang, force, torque, gravity, linFactor, angFactor, invInertia;
	float mass, invMass, linDamping, angDamping, friction, restitution, rollingFriction;
	int flags, state, numConstraints;
	jweak user;
} Body;

typedef struct {
	int type; /* 0 point to point, 1 hinge, 2 cone twist, 3 6-dof spring */
	Body *a, *b;
	X frameA, frameB;
	World *world;
	int angularOnly, motorEnabled;
	float damping, impulseClamp, low, high, swing1, swing2, twist, maxImpulse, targetVelocity;
	Q motorTarget;
	jweak user;
} Constraint;

typedef struct { World *world; jweak user; } Action;

struct World {
	List bodies, constraints, actions;
	V gravity;
	float *contacts; int numContacts, capContacts;
};

#define PTR(id) ((void *) (intptr_t) (id))
#define ID(p) ((jlong) (intptr_t) (p))
#define FN(cls, name) JNICALL Java_com_ixledex_physics_##cls##_##name
#define CFN(cls, name) JNICALL Java_com_ixledex_physics_constraints_##cls##_##name

/* ---- lists ---- */

static void listAdd(List *l, void *item)
{
	if (l->n == l->cap)
	{
		l->cap = l->cap ? l->cap * 2 : 8;
		l->items = realloc(l->items, sizeof(void *) * l->cap);
	}
	l->items[l->n++] = item;
}

static int listRemove(List *l, void *item)
{
	for (int i = 0; i < l->n; i++)
		if (l->items[i] == item)
		{
			memmove(l->items + i, l->items + i + 1, sizeof(void *) * (l->n - i - 1));
			l->n--;
			return 1;
		}
	return 0;
}

/* ---- vector maths ---- */

static V v3(float x, float y, float z) { V r = { x, y, z }; return r; }
static V vadd(V a, V b) { return v3(a.x + b.x, a.y + b.y, a.z + b.z); }
static V vsub(V a, V b) { return v3(a.x - b.x, a.y - b.y, a.z - b.z); }
static V vmul(V a, float s) { return v3(a.x * s, a.y * s, a.z * s); }
static V vscale(V a, V b) { return v3(a.x * b.x, a.y * b.y, a.z * b.z); }
static float vdot(V a, V b) { return a.x * b.x + a.y * b.y + a.z * b.z; }
static V vcross(V a, V b) { return v3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x); }
static float vlen(V a) { return sqrtf(vdot(a, a)); }

static Q qmul(Q a, Q b)
{
	Q r = { a.w * b.x + a.x * b.w + a.y * b.z - a.z * b.y,
		a.w * b.y - a.x * b.z + a.y * b.w + a.z * b.x,
		a.w * b.z + a.x * b.y - a.y * b.x + a.z * b.w,
		a.w * b.w - a.x * b.x - a.y * b.y - a.z * b.z };
	return r;
}

static Q qconj(Q a) { Q r = { -a.x, -a.y, -a.z, a.w }; return r; }

static V qrot(Q q, V v)
{
	V u = v3(q.x, q.y, q.z);
	V t = vmul(vcross(u, v), 2.0f);
	return vadd(vadd(v, vmul(t, q.w)), vcross(u, t));
}

static X xmul(X a, X b)
{
	X r;
	r.p = vadd(a.p, qrot(a.q, b.p));
	r.q = qmul(a.q, b.q);
	return r;
}

static X point(V p)
{
	X x = { p, { 0, 0, 0, 1 } };
	return x;
}

/* ---- Java objects ---- */

static float getF(JNIEnv *env, jobject o, const char *name)
{
	return (*env)->GetFloatField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "F"));
}

static void setF(JNIEnv *env, jobject o, const char *name, float value)
{
	(*env)->SetFloatField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "F"), value);
}

static V getV(JNIEnv *env, jobject o) { return v3(getF(env, o, "x"), getF(env, o, "y"), getF(env, o, "z")); }

static void setV(JNIEnv *env, jobject o, V v)
{
	setF(env, o, "x", v.x);
	setF(env, o, "y", v.y);
	setF(env, o, "z", v.z);
}

static Q getQ(JNIEnv *env, jobject o)
{
	Q q = { getF(env, o, "x"), getF(env, o, "y"), getF(env, o, "z"), getF(env, o, "w") };
	return q;
}

/* Reads position and rotation of a math.Transform; its scale has no place in a rigid transform. */
static X getX(JNIEnv *env, jobject o)
{
	X x;
	x.p = v3(getF(env, o, "posX"), getF(env, o, "posY"), getF(env, o, "posZ"));
	x.q.x = getF(env, o, "rotX");
	x.q.y = getF(env, o, "rotY");
	x.q.z = getF(env, o, "rotZ");
	x.q.w = getF(env, o, "rotW");
	return x;
}

/* Writes through Transform's own 18-value set, with the flags its setters would give. */
static void setX(JNIEnv *env, jobject o, X x)
{
	jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "set", "(FFFFFFFFFFFFFFZZZZ)V");
	jboolean hasPosition = x.p.x != 0.0f || x.p.y != 0.0f || x.p.z != 0.0f;
	jboolean hasRotation = x.q.x != 0.0f || x.q.y != 0.0f || x.q.z != 0.0f || x.q.w != 1.0f;
	(*env)->CallVoidMethod(env, o, set, (jfloat) x.p.x, (jfloat) x.p.y, (jfloat) x.p.z,
		(jfloat) x.q.x, (jfloat) x.q.y, (jfloat) x.q.z, (jfloat) x.q.w,
		0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, JNI_FALSE, hasPosition, hasRotation, JNI_FALSE);
}

static void setUser(JNIEnv *env, jweak *slot, jobject user)
{
	if (*slot)
		(*env)->DeleteWeakGlobalRef(env, *slot);
	*slot = user ? (*env)->NewWeakGlobalRef(env, user) : NULL;
}

static jobject getUser(JNIEnv *env, jweak user)
{
	return user ? (*env)->NewLocalRef(env, user) : NULL;
}

/* ---- shapes ---- */

/* Farthest extent of a shape along a direction given in the shape's frame. */
static float support(const Shape *s, V d)
{
	float best = -1e30f;
	switch (s->type)
	{
	case BOX:
		return fabsf(d.x) * s->half.x + fabsf(d.y) * s->half.y + fabsf(d.z) * s->half.z;
	case SPHERE:
		return s->radius * vlen(d);
	case CYLINDER:
		return s->halfHeight * fabsf(d.y) + s->radius * sqrtf(d.x * d.x + d.z * d.z);
	case CAPSULE:
		return s->halfHeight * fabsf(d.y) + s->radius * vlen(d);
	case HULL:
	case BVH:
		for (int i = 0; i < s->numPoints; i++)
		{
			float e = vdot(v3(s->points[3 * i], s->points[3 * i + 1], s->points[3 * i + 2]), d);
			if (e > best)
				best = e;
		}
		return s->numPoints ? best : 0.0f;
	case COMPOUND:
		for (int i = 0; i < s->numChildren; i++)
		{
			const Child *c = &s->children[i];
			float e = vdot(c->x.p, d) + support(c->shape, qrot(qconj(c->x.q), d));
			if (e > best)
				best = e;
		}
		return s->numChildren ? best : 0.0f;
	default:
		return 1e30f;
	}
}

/* Extent of a body's shape along a world direction, from the body's origin. */
static float bodySupport(const Body *b, V d)
{
	return support(b->shape, qrot(qconj(b->x.q), d));
}

static Shape *newShape(int type)
{
	Shape *s = calloc(1, sizeof(Shape));
	s->type = type;
	s->plane[1] = 1.0f;
	return s;
}

/* ---- bodies ---- */

static int isDynamic(const Body *b)
{
	return b->invMass > 0.0f && !(b->flags & (STATIC | KINEMATIC));
}

static void updateInertia(Body *b)
{
	V i = v3(0, 0, 0);
	if (b->shape && b->shape->type == SPHERE)
	{
		float s = 0.4f * b->mass * b->shape->radius * b->shape->radius;
		i = v3(s, s, s);
	}
	else if (b->shape && b->shape->type != PLANE && b->shape->type != BVH)
	{
		/* A box of the shape's extents. */
		float hx = (support(b->shape, v3(1, 0, 0)) + support(b->shape, v3(-1, 0, 0))) * 0.5f;
		float hy = (support(b->shape, v3(0, 1, 0)) + support(b->shape, v3(0, -1, 0))) * 0.5f;
		float hz = (support(b->shape, v3(0, 0, 1)) + support(b->shape, v3(0, 0, -1))) * 0.5f;
		i = vmul(v3(hy * hy + hz * hz, hx * hx + hz * hz, hx * hx + hy * hy), b->mass / 3.0f);
	}
	b->invInertia = v3(i.x > 0 ? 1 / i.x : 0, i.y > 0 ? 1 / i.y : 0, i.z > 0 ? 1 / i.z : 0);
}

static void setMass(Body *b, float mass)
{
	b->mass = mass;
	b->invMass = mass != 0.0f ? 1.0f / mass : 0.0f;
	if (mass == 0.0f)
		b->flags |= STATIC;
	else
		b->flags &= ~STATIC;
	updateInertia(b);
}

/* Angular change from a world-space torque or torque impulse. */
static V angularDelta(const Body *b, V t)
{
	V local = vscale(qrot(qconj(b->x.q), t), b->invInertia);
	return vscale(qrot(b->x.q, local), b->angFactor);
}

static void activate(Body *b)
{
	if (b->state != NO_DEACTIVATION && b->state != NO_SIMULATION && !(b->flags & (STATIC | KINEMATIC)))
		b->state = ACTIVE;
}

/* ---- world step ---- */

static void addContact(World *w, V point, V impulse)
{
	if (w->numContacts == w->capContacts)
	{
		w->capContacts = w->capContacts ? w->capContacts * 2 : 16;
		w->contacts = realloc(w->contacts, sizeof(float) * 6 * w->capContacts);
	}
	float *c = w->contacts + 6 * w->numContacts++;
	c[0] = point.x; c[1] = point.y; c[2] = point.z;
	c[3] = impulse.x; c[4] = impulse.y; c[5] = impulse.z;
}

/* Moves two bodies apart along n (from a to b) and removes their approaching velocity. */
static void resolve(World *w, Body *a, Body *b, V n, float depth, V point)
{
	float ia = isDynamic(a) ? a->invMass : 0.0f, ib = isDynamic(b) ? b->invMass : 0.0f;
	float sum = ia + ib;
	if (sum == 0.0f)
		return;
	a->x.p = vsub(a->x.p, vmul(n, depth * ia / sum));
	b->x.p = vadd(b->x.p, vmul(n, depth * ib / sum));

	V rel = vsub(b->lin, a->lin);
	float vn = vdot(rel, n);
	if (vn >= 0.0f)
		return;
	float j = -(1.0f + a->restitution * b->restitution) * vn / sum;
	V impulse = vmul(n, j);
	V tangent = vsub(rel, vmul(n, vn));
	float vt = vlen(tangent);
	if (vt > 1e-6f)
	{
		float jt = fminf(vt / sum, a->friction * b->friction * j);
		impulse = vsub(impulse, vmul(tangent, jt / vt));
	}
	a->lin = vsub(a->lin, vmul(impulse, ia));
	b->lin = vadd(b->lin, vmul(impulse, ib));
	addContact(w, point, impulse);
}

static void collidePlane(World *w, Body *plane, Body *b)
{
	V n = qrot(plane->x.q, v3(plane->shape->plane[0], plane->shape->plane[1], plane->shape->plane[2]));
	float d = plane->shape->plane[3] - vdot(n, plane->x.p);
	float reach = bodySupport(b, vmul(n, -1.0f));
	float depth = reach - (vdot(n, b->x.p) + d);
	if (depth > 0.0f)
		resolve(w, plane, b, n, depth, vsub(b->x.p, vmul(n, reach)));
}

/* Separating axes: the line between the centres and the local axes of both bodies. */
static void collideConvex(World *w, Body *a, Body *b)
{
	V axes[7], between = vsub(b->x.p, a->x.p), best = v3(0, 1, 0);
	float bestDepth = 1e30f;
	int count = 0;
	if (vlen(between) > 1e-6f)
		axes[count++] = vmul(between, 1.0f / vlen(between));
	for (int i = 0; i < 3; i++)
	{
		V e = v3(i == 0, i == 1, i == 2);
		axes[count++] = qrot(a->x.q, e);
		axes[count++] = qrot(b->x.q, e);
	}
	for (int i = 0; i < count; i++)
	{
		V n = vdot(axes[i], between) < 0.0f ? vmul(axes[i], -1.0f) : axes[i];
		float depth = bodySupport(a, n) + bodySupport(b, vmul(n, -1.0f)) - vdot(n, between);
		if (depth <= 0.0f)
			return;
		if (depth < bestDepth)
		{
			bestDepth = depth;
			best = n;
		}
	}
	V point = vsub(b->x.p, vmul(best, bodySupport(b, vmul(best, -1.0f)) - bestDepth * 0.5f));
	resolve(w, a, b, best, bestDepth, point);
}

/* Pushes a body out of the front of each mesh triangle that its centre lies over. */
static void collideMesh(World *w, Body *mesh, Body *b)
{
	const Shape *s = mesh->shape;
	for (int t = 0; t < s->numPoints / 3; t++)
	{
		const float *f = s->points + 9 * t;
		V p0 = xmul(mesh->x, point(v3(f[0], f[1], f[2]))).p;
		V e1 = qrot(mesh->x.q, v3(f[3] - f[0], f[4] - f[1], f[5] - f[2]));
		V e2 = qrot(mesh->x.q, v3(f[6] - f[0], f[7] - f[1], f[8] - f[2]));
		V n = vcross(e1, e2);
		float area = vlen(n);
		if (area < 1e-9f)
			continue;
		n = vmul(n, 1.0f / area);
		V rel = vsub(b->x.p, p0);
		float dist = vdot(n, rel), reach = bodySupport(b, vmul(n, -1.0f));
		if (dist < 0.0f || dist >= reach)
			continue;
		/* Barycentric test of the centre's foot on the triangle. */
		float d11 = vdot(e1, e1), d12 = vdot(e1, e2), d22 = vdot(e2, e2), r1 = vdot(rel, e1), r2 = vdot(rel, e2);
		float det = d11 * d22 - d12 * d12, u = (d22 * r1 - d12 * r2) / det, v = (d11 * r2 - d12 * r1) / det;
		if (u >= 0.0f && v >= 0.0f && u + v <= 1.0f)
			resolve(w, mesh, b, n, reach - dist, vsub(b->x.p, vmul(n, dist)));
	}
}

static int simulated(const Body *b)
{
	return b->shape && !(b->flags & NO_RESPONSE) && b->state != NO_SIMULATION;
}

static void collide(World *w)
{
	for (int i = 0; i < w->bodies.n; i++)
		for (int j = i + 1; j < w->bodies.n; j++)
		{
			Body *a = w->bodies.items[i], *b = w->bodies.items[j];
			if (!simulated(a) || !simulated(b) || (!isDynamic(a) && !isDynamic(b)))
				continue;
			int pa = a->shape->type == PLANE, pb = b->shape->type == PLANE;
			int ma = a->shape->type == BVH, mb = b->shape->type == BVH;
			if (pa + pb + ma + mb > 1)
				continue;
			if (ma)
				collideMesh(w, a, b);
			else if (mb)
				collideMesh(w, b, a);
			else if (pa)
				collidePlane(w, a, b);
			else if (pb)
				collidePlane(w, b, a);
			else
				collideConvex(w, a, b);
		}
}

/* World position of the pivot of frame A, and of frame B (a world frame without body B). */
static V pivotA(const Constraint *c) { return xmul(c->a->x, c->frameA).p; }
static V pivotB(const Constraint *c) { return c->b ? xmul(c->b->x, c->frameB).p : c->frameB.p; }

/* Turns a body by a small world rotation vector. */
static void turn(Body *b, V angle)
{
	Q spin = { angle.x, angle.y, angle.z, 0.0f };
	Q dq = qmul(spin, b->x.q);
	Q q = { b->x.q.x + dq.x * 0.5f, b->x.q.y + dq.y * 0.5f, b->x.q.z + dq.z * 0.5f, b->x.q.w + dq.w * 0.5f };
	float len = sqrtf(q.x * q.x + q.y * q.y + q.z * q.z + q.w * q.w);
	Q unit = { q.x / len, q.y / len, q.z / len, q.w / len };
	b->x.q = unit;
}

/* How easily a body's point at offset r moves along n, and the move of that point by a distance. */
static float mobility(const Body *b, V r, V n)
{
	if (!b || !isDynamic(b))
		return 0.0f;
	V rn = vcross(r, n);
	return b->invMass + vdot(rn, angularDelta(b, rn));
}

static void shift(Body *b, V r, V n, float distance)
{
	if (!b || !isDynamic(b))
		return;
	b->x.p = vadd(b->x.p, vmul(n, distance * b->invMass));
	turn(b, vmul(angularDelta(b, vcross(r, n)), distance));
}

/* Moves and turns the bodies so that the pivots meet, in a few passes for chains. */
static void pinConstraints(World *w)
{
	for (int pass = 0; pass < 8; pass++)
		for (int i = 0; i < w->constraints.n; i++)
		{
			Constraint *c = w->constraints.items[i];
			if (c->angularOnly)
				continue;
			V pa = pivotA(c), pb = pivotB(c), gap = vsub(pb, pa);
			float len = vlen(gap);
			if (len < 1e-7f)
				continue;
			V n = vmul(gap, 1.0f / len), ra = vsub(pa, c->a->x.p), rb = c->b ? vsub(pb, c->b->x.p) : v3(0, 0, 0);
			float sum = mobility(c->a, ra, n) + mobility(c->b, rb, n);
			if (sum == 0.0f)
				continue;
			shift(c->a, ra, n, len / sum);
			shift(c->b, rb, n, -len / sum);
		}
}

static void callActions(JNIEnv *env, World *w, float dt)
{
	for (int i = 0; i < w->actions.n; i++)
	{
		jobject wrapper = getUser(env, ((Action *) w->actions.items[i])->user);
		if (!wrapper)
			continue;
		jclass cls = (*env)->GetObjectClass(env, wrapper);
		jobject action = (*env)->GetObjectField(env, wrapper,
			(*env)->GetFieldID(env, cls, "action", "Lcom/ixledex/physics/IAction;"));
		if (action)
		{
			jmethodID update = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, action), "updateAction", "(F)V");
			(*env)->CallVoidMethod(env, action, update, (jfloat) dt);
			if ((*env)->ExceptionCheck(env))
				return;
		}
	}
}

static void step(JNIEnv *env, World *w, float dt)
{
	w->numContacts = 0;
	callActions(env, w, dt);
	if ((*env)->ExceptionCheck(env))
		return;
	for (int i = 0; i < w->bodies.n; i++)
	{
		Body *b = w->bodies.items[i];
		b->prev = b->x;
		if (!isDynamic(b) || b->state == SLEEPING || b->state == NO_SIMULATION)
			continue;
		V accel = vadd(b->gravity, vmul(b->force, b->invMass));
		b->lin = vmul(vadd(b->lin, vmul(vscale(accel, b->linFactor), dt)), powf(1.0f - b->linDamping, dt));
		b->ang = vmul(vadd(b->ang, vmul(angularDelta(b, b->torque), dt)), powf(1.0f - b->angDamping, dt));
		b->x.p = vadd(b->x.p, vmul(b->lin, dt));
		turn(b, vmul(b->ang, dt));
	}
	collide(w);
	if (w->constraints.n)
	{
		pinConstraints(w);
		/* Pinned bodies keep the velocities of the move and turn they made. */
		for (int i = 0; i < w->constraints.n; i++)
		{
			Constraint *c = w->constraints.items[i];
			Body *pair[2] = { c->a, c->b };
			for (int k = 0; k < 2; k++)
				if (pair[k] && isDynamic(pair[k]) && !c->angularOnly)
				{
					Q turned = qmul(pair[k]->x.q, qconj(pair[k]->prev.q));
					float sign = turned.w < 0.0f ? -2.0f : 2.0f;
					pair[k]->lin = vmul(vsub(pair[k]->x.p, pair[k]->prev.p), 1.0f / dt);
					pair[k]->ang = vmul(v3(turned.x, turned.y, turned.z), sign / dt);
				}
		}
	}
	for (int i = 0; i < w->bodies.n; i++)
	{
		Body *b = w->bodies.items[i];
		b->force = b->torque = v3(0, 0, 0);
	}
}

static void detachConstraint(Constraint *c)
{
	if (!c->world)
		return;
	listRemove(&c->world->constraints, c);
	c->a->numConstraints--;
	if (c->b)
		c->b->numConstraints--;
	c->world = NULL;
}

/* ---- PhysicWorld ---- */

JNIEXPORT jlong FN(PhysicWorld, nCreate)(JNIEnv *env, jclass cls)
{
	World *w = calloc(1, sizeof(World));
	w->gravity = v3(0.0f, -9.81f, 0.0f);
	return ID(w);
}

JNIEXPORT void FN(PhysicWorld, nDelete)(JNIEnv *env, jclass cls, jlong id)
{
	World *w = PTR(id);
	while (w->constraints.n)
		detachConstraint(w->constraints.items[0]);
	for (int i = 0; i < w->bodies.n; i++)
		((Body *) w->bodies.items[i])->world = NULL;
	for (int i = 0; i < w->actions.n; i++)
		((Action *) w->actions.items[i])->world = NULL;
	free(w->bodies.items);
	free(w->constraints.items);
	free(w->actions.items);
	free(w->contacts);
	free(w);
}

JNIEXPORT void FN(PhysicWorld, nStep)(JNIEnv *env, jclass cls, jlong id, jfloat dt)
{
	step(env, PTR(id), dt);
}

JNIEXPORT void FN(PhysicWorld, nAddRigidBody)(JNIEnv *env, jclass cls, jlong id, jlong bodyId)
{
	World *w = PTR(id);
	Body *b = PTR(bodyId);
	b->world = w;
	if (!(b->flags & STATIC))
		b->gravity = w->gravity;
	listAdd(&w->bodies, b);
}

JNIEXPORT void FN(PhysicWorld, nAddConstraint)(JNIEnv *env, jclass cls, jlong id, jlong constraintId)
{
	Constraint *c = PTR(constraintId);
	c->world = PTR(id);
	listAdd(&c->world->constraints, c);
	c->a->numConstraints++;
	if (c->b)
		c->b->numConstraints++;
}

JNIEXPORT void FN(PhysicWorld, nAddAction)(JNIEnv *env, jclass cls, jlong id, jlong actionId)
{
	Action *a = PTR(actionId);
	a->world = PTR(id);
	listAdd(&a->world->actions, a);
}

JNIEXPORT jlong FN(PhysicWorld, nCreateShape)(JNIEnv *env, jclass cls, jint type)
{
	return ID(newShape(type));
}

JNIEXPORT jlong FN(PhysicWorld, nCreatePlaneShape)(JNIEnv *env, jclass cls, jfloat a, jfloat b, jfloat c, jfloat d)
{
	Shape *s = newShape(PLANE);
	s->plane[0] = a; s->plane[1] = b; s->plane[2] = c; s->plane[3] = d;
	return ID(s);
}

JNIEXPORT jlong FN(PhysicWorld, nCreateConvexHullShape)(JNIEnv *env, jclass cls, jfloatArray points)
{
	Shape *s = newShape(HULL);
	s->numPoints = (*env)->GetArrayLength(env, points) / 3;
	s->points = malloc(sizeof(float) * 3 * (s->numPoints ? s->numPoints : 1));
	(*env)->GetFloatArrayRegion(env, points, 0, s->numPoints * 3, s->points);
	return ID(s);
}

/* Triangles of a mesh, nine floats each. */
JNIEXPORT jlong FN(PhysicWorld, nCreateBvhShape)(JNIEnv *env, jclass cls, jfloatArray corners)
{
	jlong id = FN(PhysicWorld, nCreateConvexHullShape)(env, cls, corners);
	((Shape *) PTR(id))->type = BVH;
	return id;
}

JNIEXPORT jfloatArray FN(PhysicWorld, nGetContacts)(JNIEnv *env, jclass cls, jlong id)
{
	World *w = PTR(id);
	jfloatArray result = (*env)->NewFloatArray(env, w->numContacts * 6);
	(*env)->SetFloatArrayRegion(env, result, 0, w->numContacts * 6, w->contacts);
	return result;
}

/* Where along the segment from o by d (0 to 1) a body is first hit, with the normal there. */
static float rayBody(const Body *b, V o, V d, V *normal)
{
	const Shape *s = b->shape;
	if (s->type == PLANE)
	{
		V n = qrot(b->x.q, v3(s->plane[0], s->plane[1], s->plane[2]));
		float dist = vdot(n, vsub(o, b->x.p)) + s->plane[3], along = vdot(n, d);
		*normal = n;
		return dist >= 0.0f && along < 0.0f ? -dist / along : 2.0f;
	}
	/* In the body's frame: a sphere, or the box of the shape's extents. */
	Q inv = qconj(b->x.q);
	V lo = qrot(inv, vsub(o, b->x.p)), ld = qrot(inv, d), ln = v3(0, 0, 0);
	float t = 2.0f;
	if (s->type == SPHERE)
	{
		float a = vdot(ld, ld), h = vdot(lo, ld), c = vdot(lo, lo) - s->radius * s->radius, disc = h * h - a * c;
		if (a > 0.0f && disc >= 0.0f && c > 0.0f)
		{
			t = (-h - sqrtf(disc)) / a;
			ln = vmul(vadd(lo, vmul(ld, t)), 1.0f / s->radius);
		}
	}
	else if (s->type != BVH)
	{
		float o3[3] = { lo.x, lo.y, lo.z }, d3[3] = { ld.x, ld.y, ld.z }, enter = 0.0f, leave = 1.0f;
		int axis = -1;
		for (int i = 0; i < 3; i++)
		{
			V e = v3(i == 0, i == 1, i == 2);
			float min = -support(s, vmul(e, -1.0f)), max = support(s, e);
			if (fabsf(d3[i]) < 1e-9f)
			{
				if (o3[i] < min || o3[i] > max)
					return 2.0f;
				continue;
			}
			float t0 = (min - o3[i]) / d3[i], t1 = (max - o3[i]) / d3[i];
			if (t0 > t1)
			{
				float swap = t0; t0 = t1; t1 = swap;
			}
			if (t0 > enter)
			{
				enter = t0;
				axis = i;
			}
			leave = fminf(leave, t1);
		}
		if (axis >= 0 && enter <= leave)
		{
			t = enter;
			ln = v3(axis == 0, axis == 1, axis == 2);
			if (d3[axis] > 0.0f)
				ln = vmul(ln, -1.0f);
		}
	}
	*normal = qrot(b->x.q, ln);
	return t;
}

JNIEXPORT jlong FN(PhysicWorld, nRayTest)(JNIEnv *env, jclass cls, jlong id, jobject from, jobject to, jfloatArray hit)
{
	World *w = PTR(id);
	V o = getV(env, from), d = vsub(getV(env, to), o), normal = v3(0, 0, 0), bestNormal = v3(0, 0, 0);
	Body *best = NULL;
	float bestT = 1.0f;
	for (int i = 0; i < w->bodies.n; i++)
	{
		Body *b = w->bodies.items[i];
		if (!b->shape)
			continue;
		float t = rayBody(b, o, d, &normal);
		if (t >= 0.0f && t <= bestT)
		{
			best = b;
			bestT = t;
			bestNormal = normal;
		}
	}
	if (best)
	{
		V p = vadd(o, vmul(d, bestT));
		float out[7] = { bestT, p.x, p.y, p.z, bestNormal.x, bestNormal.y, bestNormal.z };
		(*env)->SetFloatArrayRegion(env, hit, 0, 7, out);
	}
	return ID(best);
}

/* ---- ActionInterface ---- */

JNIEXPORT jlong FN(ActionInterface, nAlloc)(JNIEnv *env, jclass cls, jobject user)
{
	Action *a = calloc(1, sizeof(Action));
	setUser(env, &a->user, user);
	return ID(a);
}

JNIEXPORT void FN(ActionInterface, nDelete)(JNIEnv *env, jclass cls, jlong id)
{
	Action *a = PTR(id);
	if (a->world)
		listRemove(&a->world->actions, a);
	setUser(env, &a->user, NULL);
	free(a);
}

/* ---- CollisionObject ---- */

#define BODY ((Body *) PTR(id))

JNIEXPORT void FN(CollisionObject, nActivate)(JNIEnv *env, jclass cls, jlong id) { activate(BODY); }
JNIEXPORT jint FN(CollisionObject, nGetActivationState)(JNIEnv *env, jclass cls, jlong id) { return BODY->state; }
JNIEXPORT void FN(CollisionObject, nSetActivationState)(JNIEnv *env, jclass cls, jlong id, jint s) { BODY->state = s; }
JNIEXPORT jboolean FN(CollisionObject, nIsActive)(JNIEnv *env, jclass cls, jlong id) { return BODY->state != SLEEPING && BODY->state != NO_SIMULATION; }
JNIEXPORT jint FN(CollisionObject, nGetCollisionFlags)(JNIEnv *env, jclass cls, jlong id) { return BODY->flags; }
JNIEXPORT void FN(CollisionObject, nSetCollisionFlags)(JNIEnv *env, jclass cls, jlong id, jint f) { BODY->flags = f; }
JNIEXPORT jfloat FN(CollisionObject, nGetFriction)(JNIEnv *env, jclass cls, jlong id) { return BODY->friction; }
JNIEXPORT void FN(CollisionObject, nSetFriction)(JNIEnv *env, jclass cls, jlong id, jfloat f) { BODY->friction = f; }
JNIEXPORT jfloat FN(CollisionObject, nGetRestitution)(JNIEnv *env, jclass cls, jlong id) { return BODY->restitution; }
JNIEXPORT void FN(CollisionObject, nSetRestitution)(JNIEnv *env, jclass cls, jlong id, jfloat r) { BODY->restitution = r; }
JNIEXPORT jfloat FN(CollisionObject, nGetRollingFriction)(JNIEnv *env, jclass cls, jlong id) { return BODY->rollingFriction; }
JNIEXPORT void FN(CollisionObject, nSetRollingFriction)(JNIEnv *env, jclass cls, jlong id, jfloat r) { BODY->rollingFriction = r; }
JNIEXPORT void FN(CollisionObject, nGetTransform)(JNIEnv *env, jclass cls, jlong id, jobject t) { setX(env, t, BODY->x); }
JNIEXPORT void FN(CollisionObject, nSetTransform)(JNIEnv *env, jclass cls, jlong id, jobject t) { BODY->x = getX(env, t); }
JNIEXPORT jobject FN(CollisionObject, nGetUserPointer)(JNIEnv *env, jclass cls, jlong id) { return getUser(env, BODY->user); }
JNIEXPORT void FN(CollisionObject, nSetUserPointer)(JNIEnv *env, jclass cls, jlong id, jobject o) { setUser(env, &BODY->user, o); }

JNIEXPORT void FN(CollisionObject, nSetCollisionShape)(JNIEnv *env, jclass cls, jlong id, jlong shape, jlong world)
{
	BODY->shape = PTR(shape);
	updateInertia(BODY);
}

/* ---- RigidBody ---- */

JNIEXPORT jlong FN(RigidBody, nAlloc)(JNIEnv *env, jclass cls, jlong shape, jfloat mass, jobject t, jboolean motionState)
{
	Body *b = calloc(1, sizeof(Body));
	b->shape = PTR(shape);
	b->x = getX(env, t);
	b->linFactor = b->angFactor = v3(1, 1, 1);
	b->friction = 0.5f;
	b->state = ACTIVE;
	setMass(b, mass);
	return ID(b);
}

JNIEXPORT void FN(RigidBody, nDelete)(JNIEnv *env, jclass cls, jlong id)
{
	Body *b = BODY;
	if (b->world)
	{
		for (int i = b->world->constraints.n - 1; i >= 0; i--)
		{
			Constraint *c = b->world->constraints.items[i];
			if (c->a == b || c->b == b)
				detachConstraint(c);
		}
		listRemove(&b->world->bodies, b);
	}
	setUser(env, &b->user, NULL);
	free(b);
}

JNIEXPORT void FN(RigidBody, nApplyCentralForce)(JNIEnv *env, jclass cls, jlong id, jobject f)
{
	BODY->force = vadd(BODY->force, vscale(getV(env, f), BODY->linFactor));
}

JNIEXPORT void FN(RigidBody, nApplyCentralImpulse)(JNIEnv *env, jclass cls, jlong id, jobject i)
{
	BODY->lin = vadd(BODY->lin, vmul(vscale(getV(env, i), BODY->linFactor), BODY->invMass));
}

JNIEXPORT void FN(RigidBody, nApplyForce)(JNIEnv *env, jclass cls, jlong id, jobject f, jobject rel)
{
	V force = getV(env, f);
	BODY->force = vadd(BODY->force, vscale(force, BODY->linFactor));
	BODY->torque = vadd(BODY->torque, vcross(getV(env, rel), vscale(force, BODY->linFactor)));
}

JNIEXPORT void FN(RigidBody, nApplyImpulse)(JNIEnv *env, jclass cls, jlong id, jobject i, jobject rel)
{
	V impulse = vscale(getV(env, i), BODY->linFactor);
	BODY->lin = vadd(BODY->lin, vmul(impulse, BODY->invMass));
	BODY->ang = vadd(BODY->ang, angularDelta(BODY, vcross(getV(env, rel), impulse)));
}

JNIEXPORT void FN(RigidBody, nApplyTorque)(JNIEnv *env, jclass cls, jlong id, jobject t)
{
	BODY->torque = vadd(BODY->torque, vscale(getV(env, t), BODY->angFactor));
}

JNIEXPORT void FN(RigidBody, nApplyTorqueImpulse)(JNIEnv *env, jclass cls, jlong id, jobject t)
{
	BODY->ang = vadd(BODY->ang, angularDelta(BODY, getV(env, t)));
}

JNIEXPORT void FN(RigidBody, nClearForces)(JNIEnv *env, jclass cls, jlong id) { BODY->force = BODY->torque = v3(0, 0, 0); }
JNIEXPORT void FN(RigidBody, nGetTotalForce)(JNIEnv *env, jclass cls, jlong id, jobject v) { setV(env, v, BODY->force); }
JNIEXPORT void FN(RigidBody, nGetTotalTorque)(JNIEnv *env, jclass cls, jlong id, jobject v) { setV(env, v, BODY->torque); }
JNIEXPORT jfloat FN(RigidBody, nGetAngularDamping)(JNIEnv *env, jclass cls, jlong id) { return BODY->angDamping; }
JNIEXPORT void FN(RigidBody, nSetAngularDamping)(JNIEnv *env, jclass cls, jlong id, jfloat d) { BODY->angDamping = d; }
JNIEXPORT jfloat FN(RigidBody, nGetLinearDamping)(JNIEnv *env, jclass cls, jlong id) { return BODY->linDamping; }
JNIEXPORT void FN(RigidBody, nSetLinearDamping)(JNIEnv *env, jclass cls, jlong id, jfloat d) { BODY->linDamping = d; }
JNIEXPORT void FN(RigidBody, nGetAngularFactor)(JNIEnv *env, jclass cls, jlong id, jobject v) { setV(env, v, BODY->angFactor); }
JNIEXPORT void FN(RigidBody, nSetAngularFactor)(JNIEnv *env, jclass cls, jlong id, jobject v) { BODY->angFactor = getV(env, v); }
JNIEXPORT void FN(RigidBody, nGetLinearFactor)(JNIEnv *env, jclass cls, jlong id, jobject v) { setV(env, v, BODY->linFactor); }
JNIEXPORT void FN(RigidBody, nSetLinearFactor)(JNIEnv *env, jclass cls, jlong id, jobject v) { BODY->linFactor = getV(env, v); }
JNIEXPORT void FN(RigidBody, nGetAngularVelocity)(JNIEnv *env, jclass cls, jlong id, jobject v) { setV(env, v, BODY->ang); }
JNIEXPORT void FN(RigidBody, nSetAngularVelocity)(JNIEnv *env, jclass cls, jlong id, jobject v) { BODY->ang = getV(env, v); }
JNIEXPORT void FN(RigidBody, nGetLinearVelocity)(JNIEnv *env, jclass cls, jlong id, jobject v) { setV(env, v, BODY->lin); }
JNIEXPORT void FN(RigidBody, nSetLinearVelocity)(JNIEnv *env, jclass cls, jlong id, jobject v) { BODY->lin = getV(env, v); }
JNIEXPORT void FN(RigidBody, nGetGravity)(JNIEnv *env, jclass cls, jlong id, jobject v) { setV(env, v, BODY->gravity); }
JNIEXPORT void FN(RigidBody, nSetGravity)(JNIEnv *env, jclass cls, jlong id, jobject v) { BODY->gravity = getV(env, v); }
JNIEXPORT jfloat FN(RigidBody, nGetMass)(JNIEnv *env, jclass cls, jlong id) { return BODY->mass; }
JNIEXPORT jint FN(RigidBody, nGetNumConstraints)(JNIEnv *env, jclass cls, jlong id) { return BODY->numConstraints; }

/* Tells the caller to wake the body when it becomes dynamic. */
JNIEXPORT jboolean FN(RigidBody, nSetMass)(JNIEnv *env, jclass cls, jlong id, jfloat mass, jlong world, jboolean update)
{
	setMass(BODY, mass);
	if (mass != 0.0f && BODY->world)
		BODY->gravity = BODY->world->gravity;
	return mass != 0.0f;
}

JNIEXPORT void FN(RigidBody, nSetCollisionShape)(JNIEnv *env, jclass cls, jlong id, jlong shape, jlong world)
{
	BODY->shape = PTR(shape);
	updateInertia(BODY);
}

/* ---- CollisionShape ---- */

#define SHAPE ((Shape *) PTR(id))

JNIEXPORT void FN(CollisionShape, nDelete)(JNIEnv *env, jclass cls, jlong id)
{
	setUser(env, &SHAPE->user, NULL);
	free(SHAPE->points);
	free(SHAPE->children);
	free(SHAPE);
}

JNIEXPORT jobject FN(CollisionShape, nGetUserPointer)(JNIEnv *env, jclass cls, jlong id) { return getUser(env, SHAPE->user); }
JNIEXPORT void FN(CollisionShape, nSetUserPointer)(JNIEnv *env, jclass cls, jlong id, jobject o) { setUser(env, &SHAPE->user, o); }
JNIEXPORT void FN(CollisionShape, nGetBoxHalfExtents)(JNIEnv *env, jclass cls, jlong id, jobject v) { setV(env, v, SHAPE->half); }
JNIEXPORT jfloat FN(CollisionShape, nGetCapsuleHalfHeight)(JNIEnv *env, jclass cls, jlong id) { return SHAPE->halfHeight; }
JNIEXPORT jfloat FN(CollisionShape, nGetCapsuleRadius)(JNIEnv *env, jclass cls, jlong id) { return SHAPE->radius; }
JNIEXPORT jfloat FN(CollisionShape, nGetCylinderHalfHeight)(JNIEnv *env, jclass cls, jlong id) { return SHAPE->halfHeight; }
JNIEXPORT jfloat FN(CollisionShape, nGetCylinderRadius)(JNIEnv *env, jclass cls, jlong id) { return SHAPE->radius; }
JNIEXPORT jfloat FN(CollisionShape, nGetSphereRadius)(JNIEnv *env, jclass cls, jlong id) { return SHAPE->radius; }
JNIEXPORT jfloat FN(CollisionShape, nGetMargin)(JNIEnv *env, jclass cls, jlong id) { return 0.04f; }

/* The setters answer whether the size changed. */
JNIEXPORT jboolean FN(CollisionShape, nSetBoxHalfExtents)(JNIEnv *env, jclass cls, jlong id, jobject v)
{
	V h = getV(env, v);
	jboolean changed = h.x != SHAPE->half.x || h.y != SHAPE->half.y || h.z != SHAPE->half.z;
	SHAPE->half = h;
	return changed;
}

static jboolean setSize(Shape *s, float radius, float height)
{
	jboolean changed = s->radius != radius || s->halfHeight != height * 0.5f;
	s->radius = radius;
	s->halfHeight = height * 0.5f;
	return changed;
}

JNIEXPORT jboolean FN(CollisionShape, nSetCapsuleSize)(JNIEnv *env, jclass cls, jlong id, jfloat r, jfloat h) { return setSize(SHAPE, r, h); }
JNIEXPORT jboolean FN(CollisionShape, nSetCylinderSize)(JNIEnv *env, jclass cls, jlong id, jfloat r, jfloat h) { return setSize(SHAPE, r, h); }

JNIEXPORT jboolean FN(CollisionShape, nSetSphereRadius)(JNIEnv *env, jclass cls, jlong id, jfloat r)
{
	jboolean changed = SHAPE->radius != r;
	SHAPE->radius = r;
	return changed;
}

JNIEXPORT void FN(CollisionShape, nGetPlane)(JNIEnv *env, jclass cls, jlong id, jobject plane)
{
	jclass vec = (*env)->FindClass(env, "com/ixledex/math/Vec3");
	jobject normal = (*env)->NewObject(env, vec, (*env)->GetMethodID(env, vec, "<init>", "(FFF)V"),
		(jfloat) SHAPE->plane[0], (jfloat) SHAPE->plane[1], (jfloat) SHAPE->plane[2]);
	jclass pc = (*env)->GetObjectClass(env, plane);
	(*env)->CallVoidMethod(env, plane, (*env)->GetMethodID(env, pc, "setNormal", "(Lcom/ixledex/math/Vec3;)V"), normal);
	(*env)->CallVoidMethod(env, plane, (*env)->GetMethodID(env, pc, "setD", "(F)V"), (jfloat) SHAPE->plane[3]);
}

JNIEXPORT void FN(CollisionShape, nAddCompoundChildShape)(JNIEnv *env, jclass cls, jlong id, jobject t, jlong child)
{
	Shape *s = SHAPE;
	s->children = realloc(s->children, sizeof(Child) * (s->numChildren + 1));
	s->children[s->numChildren].shape = PTR(child);
	s->children[s->numChildren++].x = getX(env, t);
}

JNIEXPORT void FN(CollisionShape, nCompoundClearChilds)(JNIEnv *env, jclass cls, jlong id) { SHAPE->numChildren = 0; }
JNIEXPORT jint FN(CollisionShape, nGetCompoundNumChildShapes)(JNIEnv *env, jclass cls, jlong id) { return SHAPE->numChildren; }
JNIEXPORT jlong FN(CollisionShape, nGetCompoundChildShape)(JNIEnv *env, jclass cls, jlong id, jint i) { return ID(SHAPE->children[i].shape); }
JNIEXPORT void FN(CollisionShape, nGetCompoundChildTransform)(JNIEnv *env, jclass cls, jlong id, jint i, jobject t) { setX(env, t, SHAPE->children[i].x); }

JNIEXPORT jboolean FN(CollisionShape, nSetCompoundChildTransform)(JNIEnv *env, jclass cls, jlong id, jint i, jobject t)
{
	SHAPE->children[i].x = getX(env, t);
	return JNI_TRUE;
}

JNIEXPORT jfloatArray FN(CollisionShape, nGetConvexHullPoints)(JNIEnv *env, jclass cls, jlong id)
{
	jfloatArray result = (*env)->NewFloatArray(env, SHAPE->numPoints * 3);
	(*env)->SetFloatArrayRegion(env, result, 0, SHAPE->numPoints * 3, SHAPE->points);
	return result;
}

/* Hands triangles (three corners each, nine floats) to a GeometryBuilder. */
static void buildTriangles(JNIEnv *env, jobject builder, const float *corners, int count)
{
	jclass cls = (*env)->GetObjectClass(env, builder);
	jmethodID setVertex = (*env)->GetMethodID(env, cls, "setVertex", "(IFFF)V");
	jmethodID storeTriangle = (*env)->GetMethodID(env, cls, "storeTriangle", "()[I");
	for (int t = 0; t < count; t++)
	{
		for (int k = 0; k < 3; k++)
		{
			const float *p = corners + 9 * t + 3 * k;
			(*env)->CallVoidMethod(env, builder, setVertex, (jint) k, (jfloat) p[0], (jfloat) p[1], (jfloat) p[2]);
		}
		(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, builder, storeTriangle));
	}
}

JNIEXPORT void FN(CollisionShape, nGetBvhTrianglesGeometry)(JNIEnv *env, jclass cls, jlong id, jobject builder)
{
	buildTriangles(env, builder, SHAPE->points, SHAPE->numPoints / 3);
}

/* The hull's faces: each triangle of points with no point outside its plane, facing out. */
JNIEXPORT jobject FN(CollisionShape, nGetConvexHullVolume)(JNIEnv *env, jclass cls, jlong id)
{
	const Shape *s = SHAPE;
	int n = s->numPoints, count = 0, cap = 16;
	float *tris = malloc(sizeof(float) * 9 * cap);
#define P(i) v3(s->points[3 * (i)], s->points[3 * (i) + 1], s->points[3 * (i) + 2])
	for (int i = 0; i < n; i++)
		for (int j = i + 1; j < n; j++)
			for (int k = j + 1; k < n; k++)
			{
				V normal = vcross(vsub(P(j), P(i)), vsub(P(k), P(i)));
				float size = vlen(normal);
				if (size < 1e-9f)
					continue;
				int above = 0, below = 0;
				for (int m = 0; m < n; m++)
				{
					float e = vdot(normal, vsub(P(m), P(i))) / size;
					above += e > 1e-5f;
					below += e < -1e-5f;
				}
				if (above && below)
					continue;
				if (count == cap)
					tris = realloc(tris, sizeof(float) * 9 * (cap *= 2));
				int order[3] = { i, above ? k : j, above ? j : k };
				for (int c = 0; c < 3; c++)
					memcpy(tris + 9 * count + 3 * c, s->points + 3 * order[c], sizeof(float) * 3);
				count++;
			}
#undef P
	jclass bc = (*env)->FindClass(env, "com/ixledex/physics/GeometryBuilder");
	jobject builder = (*env)->NewObject(env, bc, (*env)->GetMethodID(env, bc, "<init>", "()V"));
	buildTriangles(env, builder, tris, count);
	free(tris);
	return (*env)->CallObjectMethod(env, builder, (*env)->GetMethodID(env, bc, "build", "()Lcom/ixledex/model/GeometryData;"));
}

/* ---- constraints ---- */

#define CONS ((Constraint *) PTR(id))

static Constraint *newConstraint(int type, jlong a, jlong b, X frameA, X frameB)
{
	Constraint *c = calloc(1, sizeof(Constraint));
	c->type = type;
	c->a = PTR(a);
	c->b = PTR(b);
	c->frameA = frameA;
	/* Without a second body, frame B is frame A where body A stands now, in the world. */
	c->frameB = c->b ? frameB : xmul(c->a->x, frameA);
	c->damping = type == 0 ? 1.0f : 0.01f;
	c->low = 1.0f;
	c->high = -1.0f;
	c->swing1 = c->swing2 = c->twist = 1e30f;
	c->motorTarget.w = 1.0f;
	return c;
}

/* Rotation of frame B seen from frame A. */
static Q relative(const Constraint *c)
{
	Q qa = qmul(c->a->x.q, c->frameA.q);
	Q qb = c->b ? qmul(c->b->x.q, c->frameB.q) : c->frameB.q;
	return qmul(qconj(qa), qb);
}

static float angleAbout(Q q, float component)
{
	float a = 2.0f * atan2f(component, q.w);
	return a > (float) M_PI ? a - 2.0f * (float) M_PI : a < (float) -M_PI ? a + 2.0f * (float) M_PI : a;
}

JNIEXPORT void FN(Constraint, nSetUserPointer)(JNIEnv *env, jclass cls, jlong id, jobject o) { setUser(env, &CONS->user, o); }

JNIEXPORT void FN(Constraint, nDelete)(JNIEnv *env, jclass cls, jlong id)
{
	detachConstraint(CONS);
	setUser(env, &CONS->user, NULL);
	free(CONS);
}

JNIEXPORT jlong CFN(Point2PointConstraint, nAlloc)(JNIEnv *env, jclass cls, jlong a, jlong b, jobject pa, jobject pb)
{
	return ID(newConstraint(0, a, b, point(getV(env, pa)), point(getV(env, pb))));
}

JNIEXPORT jlong CFN(Point2PointConstraint, nAlloc1)(JNIEnv *env, jclass cls, jlong a, jobject pa)
{
	return ID(newConstraint(0, a, 0, point(getV(env, pa)), point(v3(0, 0, 0))));
}

JNIEXPORT jfloat CFN(Point2PointConstraint, nGetDamping)(JNIEnv *env, jclass cls, jlong id) { return CONS->damping; }
JNIEXPORT void CFN(Point2PointConstraint, nSetDamping)(JNIEnv *env, jclass cls, jlong id, jfloat d) { CONS->damping = d; }
JNIEXPORT jfloat CFN(Point2PointConstraint, nGetImpulseClamp)(JNIEnv *env, jclass cls, jlong id) { return CONS->impulseClamp; }
JNIEXPORT void CFN(Point2PointConstraint, nSetImpulseClamp)(JNIEnv *env, jclass cls, jlong id, jfloat c) { CONS->impulseClamp = c; }
JNIEXPORT void CFN(Point2PointConstraint, nGetPivotInA)(JNIEnv *env, jclass cls, jlong id, jobject v) { setV(env, v, CONS->frameA.p); }
JNIEXPORT void CFN(Point2PointConstraint, nGetPivotInB)(JNIEnv *env, jclass cls, jlong id, jobject v) { setV(env, v, CONS->frameB.p); }

JNIEXPORT void CFN(Point2PointConstraint, nSetPivots)(JNIEnv *env, jclass cls, jlong id, jobject a, jobject b)
{
	CONS->frameA.p = getV(env, a);
	CONS->frameB.p = getV(env, b);
}

/* The functions that hinge, cone twist and 6-dof spring constraints share. */
#define FRAMES(C) \
JNIEXPORT jlong CFN(C, nAlloc)(JNIEnv *env, jclass cls, jlong a, jlong b, jobject fa, jobject fb) \
{ return ID(newConstraint(C##_TYPE, a, b, getX(env, fa), getX(env, fb))); } \
JNIEXPORT jlong CFN(C, nAlloc1)(JNIEnv *env, jclass cls, jlong a, jobject fa) \
{ X none = point(v3(0, 0, 0)); return ID(newConstraint(C##_TYPE, a, 0, getX(env, fa), none)); }
#define SHARED(C) FRAMES(C) \
JNIEXPORT void CFN(C, nGetFrameOffsetA)(JNIEnv *env, jclass cls, jlong id, jobject t) { setX(env, t, CONS->frameA); } \
JNIEXPORT void CFN(C, nGetFrameOffsetB)(JNIEnv *env, jclass cls, jlong id, jobject t) { setX(env, t, CONS->frameB); } \
JNIEXPORT void CFN(C, nSetFrames)(JNIEnv *env, jclass cls, jlong id, jobject a, jobject b) \
{ CONS->frameA = getX(env, a); CONS->frameB = getX(env, b); } \
JNIEXPORT jboolean CFN(C, nGetAngularOnly)(JNIEnv *env, jclass cls, jlong id) { return CONS->angularOnly; } \
JNIEXPORT void CFN(C, nSetAngularOnly)(JNIEnv *env, jclass cls, jlong id, jboolean v) { CONS->angularOnly = v; } \
JNIEXPORT jboolean CFN(C, nGetMotorEnabled)(JNIEnv *env, jclass cls, jlong id) { return CONS->motorEnabled; } \
JNIEXPORT void CFN(C, nSetMotorEnabled)(JNIEnv *env, jclass cls, jlong id, jboolean v) { CONS->motorEnabled = v; }

#define HingeConstraint_TYPE 1
#define ConeTwistConstraint_TYPE 2
#define Dof6SpringConstraint_TYPE 3
SHARED(HingeConstraint)
SHARED(ConeTwistConstraint)
FRAMES(Dof6SpringConstraint)

/* The hinge turns about the z axis of its frames. */
JNIEXPORT jfloat CFN(HingeConstraint, nGetHingeAngle)(JNIEnv *env, jclass cls, jlong id)
{
	Q q = relative(CONS);
	return angleAbout(q, q.z);
}

JNIEXPORT jboolean CFN(HingeConstraint, nGetEnableAngularMotor)(JNIEnv *env, jclass cls, jlong id) { return CONS->motorEnabled; }
JNIEXPORT jfloat CFN(HingeConstraint, nGetLowerLimit)(JNIEnv *env, jclass cls, jlong id) { return CONS->low; }
JNIEXPORT jfloat CFN(HingeConstraint, nGetUpperLimit)(JNIEnv *env, jclass cls, jlong id) { return CONS->high; }
JNIEXPORT void CFN(HingeConstraint, nSetLimit)(JNIEnv *env, jclass cls, jlong id, jfloat lo, jfloat hi) { CONS->low = lo; CONS->high = hi; }
JNIEXPORT jfloat CFN(HingeConstraint, nGetMaxMotorImpulse)(JNIEnv *env, jclass cls, jlong id) { return CONS->maxImpulse; }
JNIEXPORT void CFN(HingeConstraint, nSetMaxMotorImpulse)(JNIEnv *env, jclass cls, jlong id, jfloat i) { CONS->maxImpulse = i; }
JNIEXPORT jfloat CFN(HingeConstraint, nGetMotorTargetVelocity)(JNIEnv *env, jclass cls, jlong id) { return CONS->targetVelocity; }

JNIEXPORT void CFN(HingeConstraint, nSetMotorEnabledAngular)(JNIEnv *env, jclass cls, jlong id, jboolean on, jfloat velocity, jfloat impulse)
{
	CONS->motorEnabled = on;
	CONS->targetVelocity = velocity;
	CONS->maxImpulse = impulse;
}

/* The velocity that reaches the target angle in dt. */
JNIEXPORT void CFN(HingeConstraint, nSetMotorTarget)(JNIEnv *env, jclass cls, jlong id, jfloat angle, jfloat dt)
{
	Q q = relative(CONS);
	CONS->targetVelocity = (angle - angleAbout(q, q.z)) / dt;
}

JNIEXPORT void CFN(HingeConstraint, nSetMotorTarget2)(JNIEnv *env, jclass cls, jlong id, jobject target, jfloat dt)
{
	Q t = getQ(env, target), q = relative(CONS);
	CONS->targetVelocity = (angleAbout(t, t.z) - angleAbout(q, q.z)) / dt;
}

/* The cone twists about the x axis of its frames and swings within an ellipse of spans 1 and 2. */
JNIEXPORT jfloat CFN(ConeTwistConstraint, nGetTwistAngle)(JNIEnv *env, jclass cls, jlong id)
{
	Q q = relative(CONS);
	return angleAbout(q, q.x);
}

JNIEXPORT jfloat CFN(ConeTwistConstraint, nGetDamping)(JNIEnv *env, jclass cls, jlong id) { return CONS->damping; }
JNIEXPORT void CFN(ConeTwistConstraint, nSetDamping)(JNIEnv *env, jclass cls, jlong id, jfloat d) { CONS->damping = d; }
JNIEXPORT jfloat CFN(ConeTwistConstraint, nGetSwingSpan1)(JNIEnv *env, jclass cls, jlong id) { return CONS->swing1; }
JNIEXPORT jfloat CFN(ConeTwistConstraint, nGetSwingSpan2)(JNIEnv *env, jclass cls, jlong id) { return CONS->swing2; }
JNIEXPORT jfloat CFN(ConeTwistConstraint, nGetTwistSpan)(JNIEnv *env, jclass cls, jlong id) { return CONS->twist; }

JNIEXPORT void CFN(ConeTwistConstraint, nSetLimit)(JNIEnv *env, jclass cls, jlong id, jfloat s1, jfloat s2, jfloat t)
{
	CONS->swing1 = s1;
	CONS->swing2 = s2;
	CONS->twist = t;
}

JNIEXPORT void CFN(ConeTwistConstraint, nSetMaxMotorImpulse)(JNIEnv *env, jclass cls, jlong id, jfloat i, jboolean global) { CONS->maxImpulse = i; }
JNIEXPORT void CFN(ConeTwistConstraint, nSetMotorTarget)(JNIEnv *env, jclass cls, jlong id, jobject q, jboolean global) { CONS->motorTarget = getQ(env, q); }

/* The point at the given length on the edge of the swing cone, in the direction of the angle. */
JNIEXPORT void CFN(ConeTwistConstraint, nGetPointForAngle)(JNIEnv *env, jclass cls, jlong id, jobject out, jfloat angle, jfloat length)
{
	float c = cosf(angle), s = sinf(angle), s1 = CONS->swing1, s2 = CONS->swing2;
	float swing = s1 * s2 / sqrtf(s2 * s2 * c * c + s1 * s1 * s * s);
	setV(env, out, v3(length * cosf(swing), length * sinf(swing) * c, length * sinf(swing) * s));
}
